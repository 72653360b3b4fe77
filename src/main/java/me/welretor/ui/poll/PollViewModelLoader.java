/*
 * Maps the query options to a content URI, then reads every matching row off the main thread into
 * Poll objects and wraps them with a status. The last result is cached in mData: starting again
 * hands it back at once, and the query runs only if a content change was recorded or nothing is
 * cached. A content observer on the poll table is registered on first start and removed on reset,
 * and it forces a reload when poll data changes.
 */
package me.welretor.ui.poll;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.tables.PollTable;
import me.welretor.model.Poll;
import me.welretor.util.DDLog;

/**
 * Reads polls from the local poll table: one poll by id, the polls of an item, or all of them, in
 * end date order. Reloads when the poll table changes.
 */
public class PollViewModelLoader extends AsyncTaskLoader<PollViewModelList> {

    public enum PollQueryType {
        ALL,
        ITEM,
        SINGLE_POLL
    }

    /**
     * Only the id that matches the type is read: the poll id for SINGLE_POLL and the item id for
     * ITEM; ALL uses neither.
     */
    public static class PollQueryOptions {
        final PollQueryType mType;
        final String mPollId;
        final String mItemId;

        public PollQueryOptions(PollQueryType type, String pollId, String itemId) {
            mType = type;
            mPollId = pollId;
            mItemId = itemId;
        }
    }

    private final PollQueryOptions mOptions;
    private PollViewModelList mData;
    private ForceLoadContentObserver mObserver;

    public PollViewModelLoader(Context context, PollQueryOptions options) {
        super(context);
        mOptions = options;
    }

    @Override
    public PollViewModelList loadInBackground() {
        Uri uri;
        switch (mOptions.mType) {
            case SINGLE_POLL:
                uri = PollTable.buildPollForIdUri(mOptions.mPollId);
                break;
            case ITEM:
                uri = PollTable.buildPollForItemIdUri(mOptions.mItemId);
                break;
            // ALL, and any type not named above, reads the whole table.
            default:
                uri = PollTable.CONTENT_URI;
                break;
        }
        List<Poll> polls = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(uri, PollViewModelList.PollQuery.PROJECTION, null, null,
                PollTable.PollColumns.END_DATE + " ASC");
        // A null cursor means the query could not be made; it counts as a failure with an empty
        // list.
        if (cursor == null) {
            return new PollViewModelList(PollViewModelList.STATUS_FAILED, polls);
        }
        try {
            while (cursor.moveToNext()) {
                polls.add(new Poll(cursor));
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            return new PollViewModelList(PollViewModelList.STATUS_FAILED, polls);
        } finally {
            // The cursor is closed on every path, including the failure return in the catch.
            cursor.close();
        }
        // Zero rows give STATUS_NO_DATA, and one or more give STATUS_OK.
        return new PollViewModelList(polls.isEmpty() ? PollViewModelList.STATUS_NO_DATA : PollViewModelList.STATUS_OK, polls);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mData != null) {
            deliverResult(mData);
        }
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            // notifyForDescendants is true, so changes reported on URIs below the table URI also
            // trigger a reload.
            getContext().getContentResolver().registerContentObserver(PollTable.CONTENT_URI, true, mObserver);
        }
        // takeContentChanged also clears the flag, so one change causes only one reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(PollViewModelList data) {
        // A result that finishes after reset is dropped instead of cached.
        if (isReset()) {
            return;
        }
        mData = data;
        // While stopped, the result is only cached; onStartLoading delivers it on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
