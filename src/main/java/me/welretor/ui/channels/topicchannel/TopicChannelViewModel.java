/*
 * The constructor copies the cursor's current row without moving it, and isMember is true only
 * when the column holds exactly 1. unReadMessageCount is not read from the cursor; it stays 0
 * until the loader sets it. The fields are protected, so classes in this package read them
 * directly.
 */
package me.welretor.ui.channels.topicchannel;

import android.database.Cursor;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * One topic channel row: the room read from the local room table and its unread count.
 */
public class TopicChannelViewModel {
    protected String roomId;
    protected String title;
    protected String description;
    protected String image;
    protected int memberCount;
    protected boolean isMember;
    protected int unReadMessageCount;

    public TopicChannelViewModel(Cursor cursor) {
        roomId = cursor.getString(UtilCursor.IRoomQuery.ROOM_ID);
        title = cursor.getString(UtilCursor.IRoomQuery.TITLE);
        description = cursor.getString(UtilCursor.IRoomQuery.DESCRIPTION);
        image = cursor.getString(UtilCursor.IRoomQuery.IMAGE);
        memberCount = cursor.getInt(UtilCursor.IRoomQuery.MEMBER_COUNT);
        isMember = cursor.getInt(UtilCursor.IRoomQuery.IS_MEMBER) == 1;
    }
}
