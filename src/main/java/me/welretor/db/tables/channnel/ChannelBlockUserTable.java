/*
 * Builds the SQL and content URIs for the chat block list, which holds one row per blocked user id
 * together with the time of blocking.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * Schema and content URIs for the users the current user blocked in chat, with the time of
 * blocking.
 */
public class ChannelBlockUserTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BLOCK_USER).build();

    public interface ChannelBlockUserColumns {
        String USER_ID = "user_id";
        String BLOCK_TIME = "block_time";
    }

    /**
     * Adds the user id as one encoded path segment directly after the base path, so a slash inside
     * the id cannot split it into two segments.
     */
    public static Uri buildChannelUserForUserId(String userId) {
        return CONTENT_URI.buildUpon().appendPath(userId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // The unique user_id with ON CONFLICT REPLACE means blocking the same user again replaces
        // the row, so a user has only one row, holding the newest block time.
        db.execSQL("CREATE TABLE channel_blocked_user ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ChannelBlockUserColumns.USER_ID + " INTEGER NOT NULL, "
                + ChannelBlockUserColumns.BLOCK_TIME + " INTEGER, "
                + "UNIQUE (user_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS channel_blocked_user");
    }
}
