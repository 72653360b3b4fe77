/*
 * Small working replacement of SquiDB 2.x (not served): a list adapter over a SquidCursor. getItem
 * reads the row into the one model instance given to the constructor, so callers that keep an item
 * must clone it.
 */
package com.yahoo.squidb.utility;

import android.widget.BaseAdapter;

import com.yahoo.squidb.data.AbstractModel;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;

public abstract class SquidCursorAdapter<T extends AbstractModel> extends BaseAdapter {

    private final T mModel;
    private SquidCursor<T> mCursor;

    public SquidCursorAdapter(T model) {
        mModel = model;
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public T getItem(int position) {
        mCursor.moveToPosition(position);
        mModel.readPropertiesFromCursor(mCursor);
        return mModel;
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item instanceof TableModel ? ((TableModel) item).getId() : position;
    }

    /**
     * Shows the new cursor and returns the old one, which the caller (or its loader) closes.
     */
    public SquidCursor<T> swapCursor(SquidCursor<T> newCursor) {
        SquidCursor<T> old = mCursor;
        mCursor = newCursor;
        if (newCursor != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
        return old;
    }
}
