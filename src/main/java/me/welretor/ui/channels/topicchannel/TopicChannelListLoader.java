/*
 * loadInBackground reads the topic rooms and builds one view model per row, counting unread
 * messages only for rooms the user belongs to. onStartLoading delivers the cached list, registers
 * one observer on the room and message URIs, and loads again when content changed or nothing is
 * cached. deliverResult caches each result, and onReset clears the cache and unregisters the
 * observer.
 */
package me.welretor.ui.channels.topicchannel;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.ChannelUnreadMessageHandler;
import me.welretor.util.DDLog;

/**
 * Loads the topic channels from the local room table, in their sort order, with each channel's
 * unread count; reloads when rooms or messages change.
 */
public class TopicChannelListLoader extends AsyncTaskLoader<List<TopicChannelViewModel>> {

    /**
     * The last delivered list; null before the first load and after a reset.
     */
    private List<TopicChannelViewModel> mTopicChannels;
    private ForceLoadContentObserver mObserver;
    private ChannelUnreadMessageHandler mUnreadMessageHandler;

    public TopicChannelListLoader(Context context) {
        super(context);
        mUnreadMessageHandler = new ChannelUnreadMessageHandler(context);
    }

    @Override
    public List<TopicChannelViewModel> loadInBackground() {
        List<TopicChannelViewModel> topicChannels = new ArrayList<>();
        // Rooms sort by sort_order, then by title with localized collation.
        Cursor cursor = getContext().getContentResolver().query(RoomTable.buildRoomForTypeUri("TOPIC"), UtilCursor.IRoomQuery.PROJECTION,
                null, null, "room.sort_order ASC, room.title COLLATE LOCALIZED ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    TopicChannelViewModel viewModel = new TopicChannelViewModel(cursor);
                    // Rooms the user is not a member of get 0 without asking the handler.
                    viewModel.unReadMessageCount = viewModel.isMember ? mUnreadMessageHandler.getUnreadMessage(viewModel.roomId) : 0;
                    topicChannels.add(viewModel);
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            } finally {
                cursor.close();
            }
        }
        return topicChannels;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mTopicChannels != null) {
            deliverResult(mTopicChannels);
        }
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            // Registered with descendants included, so changes on any room or message sub-URI also
            // trigger a reload.
            getContext().getContentResolver().registerContentObserver(RoomTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(MessageTable.CONTENT_URI, true, mObserver);
        }
        // takeContentChanged reports a change seen by the observer while the loader was stopped.
        if (takeContentChanged() || mTopicChannels == null) {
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
        // Dropping the cache makes the next start load again.
        mTopicChannels = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(List<TopicChannelViewModel> data) {
        // A result arriving after a reset is discarded; one arriving while stopped is cached but
        // not delivered.
        if (isReset()) {
            return;
        }
        mTopicChannels = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
