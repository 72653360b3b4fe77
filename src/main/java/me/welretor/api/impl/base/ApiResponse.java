package me.welretor.api.impl.base;

import com.google.gson.JsonElement;

/**
 * The envelope of every v2 answer: the value, and on an error the message and error code. A poll
 * answer can also carry confirmation cards.
 */
public class ApiResponse<T> {
    private T value;
    private String message;
    private int errorCode;
    private JsonElement confirmation;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public JsonElement getConfirmation() {
        return confirmation;
    }

    /**
     * Takes the message, error code and confirmation of another answer.
     */
    public void copyEnvelope(ApiResponse<?> other) {
        message = other.message;
        errorCode = other.errorCode;
        confirmation = other.confirmation;
    }
}
