/*
 * Builds the SQL and content URIs for the chat rooms table. It keeps one row per room id, and the
 * URI builders place the room id, type or count as path segments after fixed prefixes.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * Schema and content URIs for the chat rooms: direct message groups and topic channels. The last
 * message is kept as JSON.
 */
public class RoomTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ROOM).build();

    public interface RoomColumns {
        String ROOM_ID = "room_id";
        String TYPE = "type";
        String TITLE = "title";
        String CREATED = "created";
        String COUNT = "count";
        String IMAGE = "image";
        String MEMBER_COUNT = "member_count";
        String DESCRIPTION = "description";
        String SAMPLE_MEMBERS = "sample_members";
        String IS_MEMBER = "is_member";
        String SORT_ORDER = "sort_order";
        String LAST_MESSAGE = "last_message";
    }

    public static Uri buildRoomForIdUri(String roomId) {
        return CONTENT_URI.buildUpon().appendPath(roomId).build();
    }

    /**
     * The rooms of a type ("GROUP" or "TOPIC") with their users.
     */
    public static Uri buildRoomForTypeUri(String type) {
        // The PATH_TYPE segment comes before the type, which keeps these URIs apart from the
        // room-id URIs, where the id follows the base path directly.
        return CONTENT_URI.buildUpon().appendPath(PATH_TYPE).appendPath(type).build();
    }

    public static Uri buildUpdateRoomCountUri(String roomId, int count) {
        // The prefix, the room id and the count go into the path in that order, with the count as
        // decimal text. For example, room "42" with count 3 gives three segments: the prefix, "42"
        // and "3".
        return CONTENT_URI.buildUpon().appendPath(PATH_UPDATE_ROOM_COUNT).appendPath(roomId)
                .appendPath(String.valueOf(count)).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // Storing a room id that is already present deletes the old row and inserts a new one with
        // a new _id. Any column the new insert leaves out falls back to its default, so count and
        // is_member become 0.
        db.execSQL("CREATE TABLE room ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + RoomColumns.ROOM_ID + " INTEGER NOT NULL, "
                + RoomColumns.TYPE + " TEXT, "
                + RoomColumns.TITLE + " TEXT, "
                + RoomColumns.CREATED + " INTEGER, "
                + RoomColumns.COUNT + " INTEGER DEFAULT 0, "
                + RoomColumns.IMAGE + " TEXT, "
                + RoomColumns.MEMBER_COUNT + " INTEGER DEFAULT 0, "
                + RoomColumns.DESCRIPTION + " TEXT, "
                + RoomColumns.SAMPLE_MEMBERS + " TEXT, "
                + RoomColumns.IS_MEMBER + " INTEGER DEFAULT 0, "
                + RoomColumns.SORT_ORDER + " INTEGER DEFAULT 0, "
                + RoomColumns.LAST_MESSAGE + " TEXT, "
                + "UNIQUE (room_id) ON CONFLICT REPLACE)");
    }

    /**
     * IF EXISTS lets this run safely before createTable on a database that does not have the table
     * yet.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS room");
    }
}
