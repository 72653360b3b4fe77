/*
 * Keeps an in-memory copy of channel rooms and a user-to-room mapping, read from the content
 * provider's room-user table. The constructor registers a content observer on the room table and
 * starts the first load, and channelCacheUpdated starts another. Each load runs RoomUserLoaderTask
 * off the main thread, fills fresh maps, swaps them into the two volatile fields, and then posts a
 * ChannelCacheUpdatedEvent. Readers query whichever maps are current, so until the first load
 * finishes, lookups see empty maps and return the empty string, zero or null.
 */
package me.welretor.cache.channels;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.events.channels.ChannelCacheUpdatedEvent;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Manages the cached rooms and users for channels
 *
 */
class ChannelRoomUserManager implements ChannelCacheListener {
    private static final String TAG = LogUtils.getTag(ChannelRoomUserManager.class);

    /**
     * Holds the application context, which the loader task uses for each query.
     */
    private Context mContext;
    /**
     * Keyed by numeric user id, with one mapping per user, so a user found in several rows keeps
     * only the row read last. The field is volatile because the loader thread replaces the whole
     * map.
     */
    private volatile Map<Integer, UserRoomMapping> mDMUserRoomMapping = new ConcurrentHashMap<>();
    /**
     * Rooms keyed by room id; each load replaces the whole map rather than editing it in place.
     */
    private volatile Map<String, Room> mRooms = new ConcurrentHashMap<>();


    /**
     * Creates a new ChannelRoomUserManager
     */
    protected ChannelRoomUserManager(Context context) {
        mContext = context.getApplicationContext();
        // Passing true makes the observer also fire for URIs below RoomTable.CONTENT_URI.
        mContext.getContentResolver().registerContentObserver(RoomTable.CONTENT_URI, true,
                                                              new ChannelContentObserver(this));
        refreshRoomUserCache();
    }

    /**
     * Returns the id of the room of the given type mapped to userId, or an empty string if there is none
     */
    public String getRoomIdforUser(String userId, String roomType) {
        String roomId = "";
        // userId must be a numeric string, or Integer.parseInt throws NumberFormatException.
        // Example: if user "42" is mapped to room "r1" of type "GROUP", the result is "r1" for
        // "GROUP" and "" for any other type.
        Integer key = Integer.parseInt(userId);
        if (mDMUserRoomMapping != null && mDMUserRoomMapping.containsKey(key)) {
            UserRoomMapping mapping = mDMUserRoomMapping.get(key);
            if (mapping.getRoomType().equals(roomType)) {
                roomId = mapping.getRoomId();
            }
        }
        return roomId;
    }


    /**
     * Returns the number of users in the room
     */
    public int getMemberCountForRoom(String roomId) {
        // Returns zero for unknown rooms, which includes every room before the first load
        // completes.
        if (mRooms != null && mRooms.containsKey(roomId)) {
            return mRooms.get(roomId).getMemberCount();
        }
        return 0;
    }

    /**
     * Called when the room/user cache is updated
     */
    @Override
    public void channelCacheUpdated() {
        refreshRoomUserCache();
    }

    /**
     * Returns the room for an id
     */
    protected Room getRoomForId(String roomId) {
        if (mRooms != null && mRooms.containsKey(roomId)) {
            return mRooms.get(roomId);
        }

        return null;
    }


    /**
     * Refresh the room/user cache
     */
    private void refreshRoomUserCache() {
        // Each call starts a new task, so loads can overlap, and whichever finishes last leaves
        // its maps in place.
        new RoomUserLoaderTask().execute();
    }


    /**
     * Simple object for making room/user mapping
     */
    private class UserRoomMapping {
        String roomId;
        String roomType;
        int userId;

        public UserRoomMapping(String roomId, String roomType, int userId) {
            this.roomId = roomId;
            this.roomType = roomType;
            this.userId = userId;
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public String getRoomType() {
            return roomType;
        }

        public void setRoomType(String roomType) {
            this.roomType = roomType;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }
    }


    /**
     * Loads rooms/users from the content provider
     */
    private class RoomUserLoaderTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task gets fresh maps, so a load never changes the maps that readers are using.
         */
        private final Map<Integer, UserRoomMapping> mNewUserRoomMapping = new ConcurrentHashMap<>();
        private final Map<String, Room> mNewRooms = new ConcurrentHashMap<>();

        @Override
        protected Void doInBackground(Void... mVoids) {
            // Get all room users
            Cursor roomCursor = mContext.getContentResolver().query(RoomUserTable.CONTENT_URI,
                                                                    UtilCursor.IRoomRoomUserQuery.PROJECTION,
                                                                    null,
                                                                    null,
                                                                    null);
            if (roomCursor != null) {
                try {
                    // New maps are filled here and swapped in once loading ends, so readers
                    // never see them cleared.

                    // Add a mapping of users -> roomId
                    roomCursor.moveToFirst();
                    while (!roomCursor.isAfterLast()) {
                        // Column 11 carries the user id. A row where it is blank still yields a
                        // room, but no user mapping.
                        String userId = roomCursor.getString(11);

                        if (StringUtils.isNotBlank(userId)) {
                            // Columns 1 and 2 become the room id and type. The user id is read
                            // again as an int for the key.
                            UserRoomMapping mapping = new UserRoomMapping(roomCursor.getString(1),
                                                                          roomCursor.getString(2),
                                                                          roomCursor.getInt(11));
                            mNewUserRoomMapping.put(mapping.getUserId(), mapping);
                        }

                        Room room = Room.createCacheRoom(roomCursor);
                        // A room is stored for every row, so when several rows share a room id,
                        // the last one read wins.
                        mNewRooms.put(room.getId(), room);

                        roomCursor.moveToNext();
                    }
                }
                catch (Exception e) {
                    // An error stops the loop, but the finally block still swaps in the rows read
                    // so far.
                    DDLog.e(TAG, e.getLocalizedMessage(), e);
                }
                finally {
                    roomCursor.close();
                    // The swap runs after the cursor closes, whether or not the loop ended
                    // normally. If the query returned null, no swap happens and the old maps stay.
                    mDMUserRoomMapping = mNewUserRoomMapping;
                    mRooms = mNewRooms;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the main thread after doInBackground, even when the query returned
            // null, so subscribers are notified even if nothing changed.
            EventBus.getDefault()
                    .post(new ChannelCacheUpdatedEvent(ChannelCache.ChannelCacheManagers.CHANNEL_ROOM_CACHE_MANAGER));
        }
    }
}
