package me.welretor.db.dao;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs content provider queries and inserts off the calling thread and hands each result to a
 * callback on the calling thread.
 */
public class DDAsyncQueryHandler extends AsyncQueryHandler {

    public interface AsyncQueryCallBack {
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        void onInsertComplete(int token, Object cookie, Uri uri);
    }

    private final AsyncQueryCallBack mCallBack;

    public DDAsyncQueryHandler(Context context, AsyncQueryCallBack callBack) {
        super(context.getContentResolver());
        mCallBack = callBack;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        mCallBack.onQueryComplete(token, cookie, cursor);
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        mCallBack.onInsertComplete(token, cookie, uri);
    }
}
