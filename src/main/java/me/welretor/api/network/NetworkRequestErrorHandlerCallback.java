/*
 * Turns the base callback's response, server-error and no-network hooks into two abstract methods,
 * onResult and onError, and adds user feedback on failure.
 */
package me.welretor.api.network;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.action.ApiErrorHandler;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

public abstract class NetworkRequestErrorHandlerCallback<T> extends NetworkRequestCallBack<T> {
    protected Context context;

    public NetworkRequestErrorHandlerCallback(Context context) {
        this.context = context;
    }

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        onResult(response);
    }

    @Override
    protected void handleServerError(ResponseException e) {
        onError(e);
        // onError runs first; ApiErrorHandler is used only when the context is an Activity, so
        // other contexts get onError alone.
        if (context instanceof Activity) {
            ApiErrorHandler apiErrorHandler = new ApiErrorHandler((Activity) context);
            apiErrorHandler.onError(e); //Uses the network error handler to communicate errors
        }
    }

    @Override
    protected void handleNoNetwork(ResponseException e) {
        super.handleNoNetwork(e);
        onError(e);
        // Shown after the base handling and onError, using the stored context.
        Toast.makeText(context, R.string.no_network_connection_found_, Toast.LENGTH_SHORT).show();
    }

    public abstract void onResult(ApiResponse<T> response);

    public abstract void onError(final ResponseException e);
}
