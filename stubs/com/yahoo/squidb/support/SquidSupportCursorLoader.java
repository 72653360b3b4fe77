/*
 * Small working replacement of SquiDB 2.x (not served): a support-library loader that runs a model
 * query off the main thread, delivers its SquidCursor, closes the cursors it replaces and loads
 * again when the notification URI reports a change.
 */
package com.yahoo.squidb.support;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.yahoo.squidb.data.AbstractModel;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.SquidDatabase;
import com.yahoo.squidb.sql.Query;

public class SquidSupportCursorLoader<T extends AbstractModel> extends AsyncTaskLoader<SquidCursor<T>> {

    private final SquidDatabase mDatabase;
    private final Class<T> mModelClass;
    private final Query mQuery;
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private Uri mNotificationUri;
    private SquidCursor<T> mCursor;

    public SquidSupportCursorLoader(Context context, SquidDatabase database, Class<T> modelClass, Query query) {
        super(context);
        mDatabase = database;
        mModelClass = modelClass;
        mQuery = query;
    }

    public void setNotificationUri(Uri uri) {
        mNotificationUri = uri;
    }

    @Override
    public SquidCursor<T> loadInBackground() {
        SquidCursor<T> cursor = mDatabase.query(mModelClass, mQuery);
        // Fills the cursor window here, off the main thread.
        cursor.getCount();
        cursor.registerContentObserver(mObserver);
        if (mNotificationUri != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), mNotificationUri);
        }
        return cursor;
    }

    @Override
    public void deliverResult(SquidCursor<T> data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        SquidCursor<T> old = mCursor;
        mCursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(SquidCursor<T> data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
