/*
 * Lets a subclass supply only doTask, which doInBackground runs on a worker thread with the
 * execute arguments, and onAsynTaskComplete, which onPostExecute calls on the main thread once the
 * dialog opened in onPreExecute is closed.
 */
package me.welretor.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import me.welretor.util.DDLog;

/**
 * Runs doTask off the main thread behind a progress dialog with the given message, then hands the
 * result to onAsynTaskComplete on the main thread.
 */
public abstract class AsyncTasker<T> extends AsyncTask<String, Void, T> {

    private final Context mContext;
    private final String mProgressMessage;
    /**
     * Set only when onPreExecute showed a dialog; a null here tells onPostExecute there is nothing
     * to dismiss.
     */
    private ProgressDialog mDialog;

    public AsyncTasker(Context context, String progressMessage) {
        mContext = context;
        mProgressMessage = progressMessage;
    }

    public abstract T doTask(String... params);

    public abstract void onAsynTaskComplete(T result);

    @Override
    protected void onPreExecute() {
        if (mProgressMessage != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mDialog = ProgressDialog.show(mContext, "", mProgressMessage, true);
        }
    }

    @Override
    protected T doInBackground(String... params) {
        return doTask(params);
    }

    @Override
    protected void onPostExecute(T result) {
        if (mDialog != null) {
            // A failed dismiss is only logged, so onAsynTaskComplete still gets the result.
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                DDLog.d(getClass().getName(), "Error dismissing dialog!", e);
            }
        }
        onAsynTaskComplete(result);
    }
}
