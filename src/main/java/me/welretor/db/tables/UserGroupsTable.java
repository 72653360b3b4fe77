/*
 * Defines the user_group table, which pairs a group id with a user id, plus its base content URI.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the users of each group.
 */
public class UserGroupsTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_GROUP).build();

    public interface UserGroupColumns {
        String GROUP_ID = "group_id";
        String USER_ID = "group_user_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // Both columns are NOT NULL and together form the unique key, so adding the same user to
        // the same group again only replaces that one row.
        db.execSQL("CREATE TABLE user_group ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserGroupColumns.GROUP_ID + " TEXT NOT NULL, "
                + UserGroupColumns.USER_ID + " TEXT NOT NULL, "
                + "UNIQUE (group_id, group_user_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS user_group");
    }
}
