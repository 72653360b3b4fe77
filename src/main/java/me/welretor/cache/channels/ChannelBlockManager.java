/*
 * Keeps a concurrent map of blocked chat users. It holds the blocked user table's rows plus blocks
 * made in memory that the table does not yet hold. Construction and each table change start a
 * background load. The load merges the table's rows into the map and drops any user who is neither
 * in the table nor pending. Pending blocks sit in a set that addToCache fills and that a load
 * empties once the table holds them.
 */
package me.welretor.cache.channels;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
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
    /**
     * Users blocked in memory whose row no load has seen yet. They survive reloads until a load
     * finds them.
     */
    private final Set<String> mUnstoredBlocks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    ChannelBlockManager(Context context) {
        mContext = context.getApplicationContext();
        mContext.getContentResolver().registerContentObserver(ChannelBlockUserTable.CONTENT_URI, true,
                new ChannelContentObserver(this));
        // Until this first load finishes, isUserBlocked is false for everyone not added through
        // addToCache.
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
        mUnstoredBlocks.add(blockedUser.getUserId());
        mBlockedUsers.put(blockedUser.getUserId(), blockedUser);
    }

    void removeFromCache(String userId) {
        // This unblocks in memory only. A row still in the table brings the user back at the next
        // load.
        mUnstoredBlocks.remove(userId);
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
                    Map<String, ChannelBlockedUser> loaded = new HashMap<>();
                    while (cursor.moveToNext()) {
                        String userId = cursor.getString(UtilCursor.IChannelBlockedUserQuery.USER_ID);
                        loaded.put(userId, new ChannelBlockedUser(userId,
                                new Date(cursor.getLong(UtilCursor.IChannelBlockedUserQuery.BLOCK_TIME))));
                    }
                    // After addToCache(u1) the pending set is {u1}. A load that finds only u2
                    // keeps u1 and adds u2. A later load that finds u1 and u2 removes u1 from the
                    // pending set.
                    mUnstoredBlocks.removeAll(loaded.keySet());
                    mBlockedUsers.putAll(loaded);
                    for (Map.Entry<String, ChannelBlockedUser> entry : mBlockedUsers.entrySet()) {
                        if (!loaded.containsKey(entry.getKey()) && !mUnstoredBlocks.contains(entry.getKey())) {
                            // The two-argument remove deletes only if the entry still holds the
                            // value seen while iterating, so a block replaced meanwhile by
                            // addToCache stays. ConcurrentHashMap allows removal while iterating.
                            mBlockedUsers.remove(entry.getKey(), entry.getValue());
                        }
                    }
                } catch (Exception e) {
                    // Any error is logged, and the map keeps whatever was merged before it.
                    DDLog.e(TAG, e.getLocalizedMessage(), e);
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
    }
}
