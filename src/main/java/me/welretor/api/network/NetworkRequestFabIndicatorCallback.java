package me.welretor.api.network;

import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import me.welretor.api.services.ResponseException;
import me.welretor.ui.dialog.EventPickerDialogFragment;

/**
 * A Callback that dismisses the event picker dialog when a request fails.
 */
public abstract class NetworkRequestFabIndicatorCallback<T> extends NetworkRequestErrorHandlerCallback<T> {
    /**
     * Per instance, so it points at the activity this callback was built with; weak so a
     * finished activity can still be collected.
     */
    private final WeakReference<AppCompatActivity> mActivityWeakReference;

    public NetworkRequestFabIndicatorCallback(AppCompatActivity appCompatActivity) {
        super(appCompatActivity);
        mActivityWeakReference = new WeakReference<>(appCompatActivity);
    }

    /**
     * Dismissal runs after the parent's error handling so the picker closes even if that handling
     * shows its own UI.
     */
    @Override
    protected void handleServerError(ResponseException e) {
        super.handleServerError(e);
        dismissProgressIndicatorView();
    }

    @Override
    protected void handleNoNetwork(ResponseException e) {
        super.handleNoNetwork(e);
        dismissProgressIndicatorView();
    }

    /**
     * Dismiss the event picker dialog fragment if it was created.
     */
    private void dismissProgressIndicatorView() {
        AppCompatActivity activity = mActivityWeakReference.get();
        // A finishing activity is skipped so no fragment transaction is started on it.
        if (activity != null && !mActivityWeakReference.get().isFinishing()) {
            EventPickerDialogFragment progressAsDialogFRagment = (EventPickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("event_picker");
            if (progressAsDialogFRagment != null) {
                // Allows state loss since the error may arrive after the activity has saved its
                // state.
                progressAsDialogFRagment.dismissAllowingStateLoss();
            }
        }
    }
}
