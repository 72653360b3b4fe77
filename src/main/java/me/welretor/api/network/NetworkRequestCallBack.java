/*
 * Turns Volley's two listener calls into three hooks. Successful answers go straight to
 * handleResponse, and every error is sorted into handleServerError or handleNoNetwork, whose
 * defaults only log.
 */
package me.welretor.api.network;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Receives the parsed answer of an ApiRequest on the main thread. Errors come as a
 * ResponseException: the server's message and code, or code 1000 when the server could not be
 * reached.
 */
public abstract class NetworkRequestCallBack<T> implements Response.Listener<ApiResponse<T>>, Response.ErrorListener {

    private static final String TAG = "NetworkRequestCallBack";

    protected abstract void handleResponse(ApiResponse<T> response);

    protected void handleServerError(ResponseException e) {
        DDLog.e(TAG, e.getMessage(), e);
    }

    protected void handleNoNetwork(ResponseException e) {
        DDLog.e(TAG, e.getMessage(), e);
    }

    @Override
    public void onResponse(ApiResponse<T> response) {
        handleResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors are sorted in this order: a ResponseException passes through unchanged, a network
        // or timeout error gets code 1000, and any other error carries the HTTP status. For
        // example, an error with a 500 response gets 500, and one without a response gets 0.
        if (error instanceof ResponseException) {
            handleServerError((ResponseException) error);
        } else if (error instanceof NetworkError || error instanceof TimeoutError) {
            handleNoNetwork(new ResponseException(error.getMessage(), ResponseException.NO_NETWORK));
        } else {
            int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            handleServerError(new ResponseException(error.getMessage(), errorCode));
        }
    }
}
