/*
 * Defines the showups table, one row per session and user, with the user's name and image copied
 * in. It also provides the base URI and a URI for the showups of one item.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the users who showed up at a session.
 */
public class ShowupTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOWUP).build();

    public interface ShowupColumns {
        String SHOWUP_ID = "showup_id";
        String SESSION_ID = "session_id";
        String USER_ID = "user_id";
        String FIRST_NAME = "user_first_name";
        String LAST_NAME = "user_last_name";
        String IMAGE_URL = "user_image_url";
    }

    public static Uri buildShowupsForItemUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // The unique key is the session and user pair, not showup_id, which may be null. Recording
        // the same user at the same session again replaces that row, and because both key columns
        // are NOT NULL, every row takes part in the key.
        db.execSQL("CREATE TABLE showups ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ShowupColumns.SHOWUP_ID + " TEXT, "
                + ShowupColumns.SESSION_ID + " TEXT NOT NULL, "
                + ShowupColumns.USER_ID + " TEXT NOT NULL, "
                + ShowupColumns.FIRST_NAME + " TEXT, "
                + ShowupColumns.LAST_NAME + " TEXT, "
                + ShowupColumns.IMAGE_URL + " TEXT, "
                + "UNIQUE (session_id, user_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS showups");
    }
}
