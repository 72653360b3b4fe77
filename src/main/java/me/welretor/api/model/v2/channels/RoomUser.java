/*
 * Links one user to one room and moves that pair between a cursor row, ContentValues and a single
 * insert into the room user table.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.model.BaseModel;

public class RoomUser extends BaseModel {

    private int userId;
    private int roomId;
    private int isDeleted;

    public RoomUser() {}

    /**
     * Takes the room id first and the user id second, the reverse of the field order.
     */
    public RoomUser(int roomId, int userId) {
        this.userId = userId;
        this.roomId = roomId;
    }

    /**
     * Reads room, user and deleted flag from columns 1, 2 and 3, skipping column 0.
     */
    public RoomUser(Cursor cursor) {
        roomId = cursor.getInt(1);
        userId = cursor.getInt(2);
        isDeleted = cursor.getInt(3);
    }

    /**
     * Returns the raw int flag as read from the cursor, not a boolean.
     */
    public int isDeleted() {
        return isDeleted;
    }

    public void setDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Only room_id and user_id are written, so the insert never stores isDeleted.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("room_id", roomId);
        cv.put("user_id", userId);
        return cv;
    }

    @Override
    public String toString() {
        return "RoomUser{" +
                "roomId=" + roomId +
                ", userId=" + userId +
                ", isDeleted=" + isDeleted +
                '}';
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(RoomUserTable.CONTENT_URI)
                .withValues(getContentValues())
                .build());
        return batch;
    }
}
