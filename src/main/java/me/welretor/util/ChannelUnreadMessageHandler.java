package me.welretor.util;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import me.welretor.ChannelStateManager;
import me.welretor.api.model.v2.channels.ChannelNotificationRoom;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * Unread counts of chat rooms: the index of the last message known for a room (from the room's
 * message count or a push) minus the index of the last message the user has seen in it.
 */
public class ChannelUnreadMessageHandler {

    private final Context mContext;
    private final HashMap<String, ChannelNotificationRoom> mRoomUnreadMessageMap = new HashMap<>();

    public ChannelUnreadMessageHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    public int getUnreadMessage(String roomId) {
        int unread = ChannelStateManager.getLastReceivedMessageForRoomId(mContext, roomId)
                - ChannelStateManager.getLatestMessageForRoomId(mContext, roomId);
        return Math.max(0, unread);
    }

    /**
     * Records that the room has a message with this index, e.g. from a push.
     */
    public void updateRoomMessageCount(String roomId, int messageIndex) {
        if (messageIndex > ChannelStateManager.getLastReceivedMessageForRoomId(mContext, roomId)) {
            ChannelStateManager.setLastReceivedMessageForRoomId(mContext, roomId, messageIndex);
        }
        ChannelNotificationRoom room = mRoomUnreadMessageMap.get(roomId);
        if (room != null) {
            room.setUnreadMessage(getUnreadMessage(roomId));
        }
    }

    /**
     * Reads every stored room, brings its last known index up to the room's message count, and
     * fills the map of unread counts. Returns the total.
     */
    public int getAllChannelUnreadMessageCount() {
        int total = 0;
        mRoomUnreadMessageMap.clear();
        Cursor cursor = mContext.getContentResolver().query(RoomTable.CONTENT_URI, UtilCursor.IRoomQuery.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String roomId = cursor.getString(UtilCursor.IRoomQuery.ROOM_ID);
                    int count = cursor.getInt(UtilCursor.IRoomQuery.COUNT);
                    if (count > ChannelStateManager.getLastReceivedMessageForRoomId(mContext, roomId)) {
                        ChannelStateManager.setLastReceivedMessageForRoomId(mContext, roomId, count);
                    }
                    ChannelNotificationRoom room = new ChannelNotificationRoom(cursor.getString(UtilCursor.IRoomQuery.TITLE),
                            getUnreadMessage(roomId));
                    mRoomUnreadMessageMap.put(roomId, room);
                    total += room.getUnreadMessage();
                }
            } finally {
                cursor.close();
            }
        }
        return total;
    }

    public HashMap<String, ChannelNotificationRoom> getRoomUnreadMessageMap() {
        return mRoomUnreadMessageMap;
    }
}
