package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the user groups (interests). The navigation groups "Your Matches"
 * (0) and "All" (1) are not stored; the not-hardcoded URI leaves them out should the server send
 * them.
 */
public class GroupTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GROUP).build();

    public static final Uri NOT_HARDCODED_URI = CONTENT_URI.buildUpon().appendPath(PATH_GROUP_NOT_HARDCODED).build();

    public interface GroupColumns {
        String GROUP_ID = "group_id";
        String GROUP_NAME = "group_name";
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE group_app ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GroupColumns.GROUP_ID + " INTEGER NOT NULL, "
                + GroupColumns.GROUP_NAME + " TEXT, "
                + "UNIQUE (group_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS group_app");
    }
}
