/*
 * Creates and drops the connection table through raw SQL and exposes its URI, column names and the
 * two connection types.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema for the follow links of users: a row says that connection_user_id follows (type 0) or is
 * followed by (type 1) connection_other_user_id.
 */
public class ConnectionTable extends BaseDatabaseTable {

    /**
     * The path segment is written inline here instead of coming from a shared PATH_ constant.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("connection").build();

    /**
     * Stored in connection_type. For example, the row (A, B, TYPE_FOLLOWING) says A follows B.
     */
    public static final int TYPE_FOLLOWING = 0;
    public static final int TYPE_FOLLOWED_BY = 1;

    public interface ConnectionColumns {
        String USER_ID = "connection_user_id";
        String OTHER_USER_ID = "connection_other_user_id";
        String TYPE = "connection_type";
    }

    public static void createTable(SQLiteDatabase db) {
        // The key covers all three columns, so the same pair can hold one row of each type, and
        // only an exact repeat replaces a row.
        db.execSQL("CREATE TABLE connection ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ConnectionColumns.USER_ID + " TEXT NOT NULL, "
                + ConnectionColumns.OTHER_USER_ID + " TEXT NOT NULL, "
                + ConnectionColumns.TYPE + " INTEGER NOT NULL, "
                + "UNIQUE (connection_user_id, connection_other_user_id, connection_type) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS connection");
    }
}
