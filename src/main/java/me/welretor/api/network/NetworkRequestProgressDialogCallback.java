/*
 * Wraps the error-handling callback with a modal progress dialog. Each constructor shows the
 * dialog right away, and each of the three outcome hooks dismisses it before handing on to the
 * parent's handling.
 */
package me.welretor.api.network;

import android.app.ProgressDialog;
import android.content.Context;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Shows a progress dialog from the moment it is created until the answer or the error arrives.
 */
public abstract class NetworkRequestProgressDialogCallback<T> extends NetworkRequestErrorHandlerCallback<T> {

    private ProgressDialog mDialog;

    public NetworkRequestProgressDialogCallback(Context context, int messageRes) {
        // super(context) must run first, because showDialog reads the inherited context field.
        super(context);
        showDialog("", context.getString(messageRes));
    }

    public NetworkRequestProgressDialogCallback(Context context, int titleRes, int messageRes) {
        super(context);
        showDialog(context.getString(titleRes), context.getString(messageRes));
    }

    private void showDialog(String title, String message) {
        try {
            // The dialog is indeterminate and not cancelable, so the user cannot close it; if
            // showing fails, mDialog stays null and dismissDialog does nothing.
            mDialog = ProgressDialog.show(context, title, message, true, false);
        } catch (Exception e) {
            DDLog.e("NetworkRequestProgressDialogCallback", e.getMessage(), e);
        }
    }

    private void dismissDialog() {
        // Only a dialog that is still showing is dismissed, so a second outcome call or a failed
        // show does nothing here.
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                DDLog.e("NetworkRequestProgressDialogCallback", e.getMessage(), e);
            }
        }
    }

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        dismissDialog();
        super.handleResponse(response);
    }

    @Override
    protected void handleServerError(ResponseException e) {
        dismissDialog();
        super.handleServerError(e);
    }

    @Override
    protected void handleNoNetwork(ResponseException e) {
        dismissDialog();
        super.handleNoNetwork(e);
    }
}
