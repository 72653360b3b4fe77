/*
 * Defines the room_user table that links users to rooms, with an is_deleted flag defaulting to 0,
 * and URIs that select those rows by room or by user.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import me.welretor.R;
import me.welretor.db.tables.BaseDatabaseTable;

public class RoomUserTable extends BaseDatabaseTable {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("room_user").build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_room_user_mimeType_dir);

    public interface RoomUserColumns {
        String ROOM_ID = "room_id";
        String USER_ID = "user_id";
        String IS_DELETED = "is_deleted";
    }

    public static Uri buildRoomUserForRoomIdUri(@NonNull String roomId) {
        return CONTENT_URI.buildUpon().appendPath(RoomUserColumns.ROOM_ID).appendPath(roomId).build();
    }

    public static Uri buildRoomUserForUserIdUri(@NonNull String userId) {
        return CONTENT_URI.buildUpon().appendPath(RoomUserColumns.USER_ID).appendPath(userId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // UNIQUE (room_id, user_id) ON CONFLICT REPLACE keeps one row per pair, so adding the same
        // user to the same room again replaces the row, and is_deleted goes back to 0 unless the
        // insert sets it. When foreign key enforcement is on, rows follow deletes and id changes
        // of their room.
        db.execSQL("CREATE TABLE " + "room_user" + " ( "
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + RoomUserColumns.ROOM_ID + " INTEGER NOT NULL REFERENCES " + "room" +
                " (" + "room_id" + ") ON DELETE CASCADE ON UPDATE CASCADE , "
                + RoomUserColumns.USER_ID + " INTEGER NOT NULL, "
                + RoomUserColumns.IS_DELETED + " INTEGER DEFAULT 0, "
                + " UNIQUE ("+RoomUserColumns.ROOM_ID+", "+RoomUserColumns.USER_ID+") ON CONFLICT REPLACE)");
        createIndex(db);
    }

    public static void dropTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + "room_user");
    }

    private static void createIndex(SQLiteDatabase db){
        // The UNIQUE constraint's index starts with room_id, so this separate index is what serves
        // lookups by user_id alone.
        db.execSQL("CREATE INDEX  room_user_user_id ON "+"room_user" + "( " + RoomUserColumns.USER_ID + " )");
    }
}
