package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * Schema and content URIs for the chat rooms of the sessions.
 */
public class SessionRoomMappingTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SESSION_CHANNEL).build();

    public interface SessionRoomColumns {
        String ITEM_ID = "item_id";
        String ROOM_ID = "room_id";
    }

    public static Uri buildRoomForItemIdUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE session_channel ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SessionRoomColumns.ITEM_ID + " TEXT NOT NULL, "
                + SessionRoomColumns.ROOM_ID + " INTEGER NOT NULL, "
                + "UNIQUE (item_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS session_channel");
    }
}
