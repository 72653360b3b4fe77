package me.welretor.api.services;

import com.android.volley.VolleyError;

/**
 * An error answer of the event platform: its message and its error code. Error code 1000 marks a
 * request that could not reach the server.
 */
public class ResponseException extends VolleyError {

    public static final int NO_NETWORK = 1000;

    private int mErrorCode;

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
