/*
 * Connects a network answer to the database and to a screen. The request's answer goes to one
 * shared background thread, where the subclass's cache() writes it, and the outcome then goes to
 * the optional ResultReceiver. Subclasses supply cache() and may add extras. toReceiver() turns an
 * OnFinishedCallback into a receiver whose results arrive on the main thread. Server and network
 * failures are first logged by the base class and then sent on as error results.
 */
package me.welretor.api.network;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.DDLog;

/**
 * For the calls that fill the database for a screen's loader: stores the answer on a background
 * thread and reports to a ResultReceiver (may be null) with 1 (running), 2 (error: "ERROR_CODE"
 * and Intent.EXTRA_TEXT) or 3 (finished).
 */
public abstract class CachingCallBack<T> extends NetworkRequestCallBack<T> {

    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;
    public static final String ERROR_CODE = "ERROR_CODE";

    private static final String TAG = "CachingCallBack";
    /**
     * Every instance shares this one thread, so the database writes of different calls run one at
     * a time, in the order their answers arrived.
     */
    private static final ExecutorService CACHE_EXECUTOR = Executors.newSingleThreadExecutor();

    private final ResultReceiver mReceiver;

    public CachingCallBack(ResultReceiver receiver) {
        mReceiver = receiver;
        // Running is reported during construction, so mReceiver must be set first; with a null
        // receiver nothing is sent.
        send(STATUS_RUNNING, new Bundle());
    }

    /**
     * Writes the answer into the database; runs on a background thread.
     */
    protected abstract void cache(Context context, T value) throws Exception;

    /**
     * Adds what the receiver learns with a finished result.
     */
    protected void putResultExtras(Bundle resultData, T value) {
    }

    @Override
    protected void handleResponse(final ApiResponse<T> response) {
        CACHE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T value = response.getValue();
                    // An answer without a value skips the database write but is still reported as
                    // finished, and putResultExtras then gets null.
                    if (value != null) {
                        cache(WelreTorApplication.getInstance(), value);
                    }
                    Bundle resultData = new Bundle();
                    putResultExtras(resultData, value);
                    send(STATUS_FINISHED, resultData);
                } catch (Exception e) {
                    DDLog.e(TAG, e.getMessage(), e);
                    // A failing write becomes an error result; this one-argument exception keeps
                    // the default error code 0.
                    sendError(new ResponseException(e.getMessage()));
                }
            }
        });
    }

    @Override
    protected void handleServerError(ResponseException e) {
        super.handleServerError(e);
        sendError(e);
    }

    @Override
    protected void handleNoNetwork(ResponseException e) {
        super.handleNoNetwork(e);
        sendError(e);
    }

    private void sendError(ResponseException e) {
        Bundle resultData = new Bundle();
        resultData.putInt(ERROR_CODE, e.getErrorCode());
        resultData.putString(Intent.EXTRA_TEXT, e.getMessage());
        send(STATUS_ERROR, resultData);
    }

    private void send(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.send(resultCode, resultData);
        }
    }

    /**
     * A receiver that hands the results to the callback on the main thread; null for no callback.
     */
    public static ResultReceiver toReceiver(final SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        if (callback == null) {
            return null;
        }
        // The Handler on the main looper makes onReceiveResult, and so each callback method, run
        // on the main thread, even though finished and error results are sent from the cache
        // thread.
        return new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Codes other than the three statuses are ignored.
                if (resultCode == STATUS_RUNNING) {
                    callback.onRunning();
                } else if (resultCode == STATUS_ERROR) {
                    callback.onError(resultData);
                } else if (resultCode == STATUS_FINISHED) {
                    callback.onSuccess(resultData);
                }
            }
        };
    }
}
