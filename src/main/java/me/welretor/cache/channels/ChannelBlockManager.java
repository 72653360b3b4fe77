package me.welretor.cache.channels;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Keeps the users blocked in chat in memory, reloaded whenever the blocked user table changes.
 */
class ChannelBlockManager implements ChannelCacheListener {

    private static final String TAG = LogUtils.getTag(ChannelBlockManager.class);

    private final Context mContext;
    private final Map<String, ChannelBlockedUser> mBlockedUsers = new ConcurrentHashMap<>();

    ChannelBlockManager(Context context) {
        mContext = context.getApplicationContext();
        mContext.getContentResolver().registerContentObserver(ChannelBlockUserTable.CONTENT_URI, true,
                new ChannelContentObserver(this));
        channelCacheUpdated();
    }

    boolean isUserBlocked(String userId) {
        return userId != null && mBlockedUsers.containsKey(userId);
    }

    ChannelBlockedUser getBlockedUser(String userId) {
        return userId == null ? null : mBlockedUsers.get(userId);
    }

    /**
     * Blocks the user in memory at once; the stored row follows when the block job runs.
     */
    void addToCache(ChannelBlockedUser blockedUser) {
        mBlockedUsers.put(blockedUser.getUserId(), blockedUser);
    }

    void removeFromCache(String userId) {
        mBlockedUsers.remove(userId);
    }

    @Override
    public void channelCacheUpdated() {
        new BlockedUserLoaderTask().execute();
    }

    private class BlockedUserLoaderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = mContext.getContentResolver().query(ChannelBlockUserTable.CONTENT_URI,
                    UtilCursor.IChannelBlockedUserQuery.PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    mBlockedUsers.clear();
                    while (cursor.moveToNext()) {
                        String userId = cursor.getString(UtilCursor.IChannelBlockedUserQuery.USER_ID);
                        mBlockedUsers.put(userId, new ChannelBlockedUser(userId,
                                new Date(cursor.getLong(UtilCursor.IChannelBlockedUserQuery.BLOCK_TIME))));
                    }
                } catch (Exception e) {
                    DDLog.e(TAG, e.getLocalizedMessage(), e);
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
    }
}
