package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.model.UserAction;

/**
 * Schema and content URIs for the current user's own actions (likes, follows, ratings, favorites,
 * showups, survey answers), one row per kind and target; the kind is the UserAction ordinal.
 */
public class UserSyncTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_SYNC).build();

    public interface UserSyncColumns {
        String ACTION_ID = "action_id";
        String TYPE = "type";
        String MAPPING_ID = "mapping_id";
        String METADATA = "metadata";
        String IS_WAITLISTED = "is_waitlisted";
    }

    /**
     * Deleting this URI removes the action of that kind on that target.
     */
    public static Uri createDeleteUri(UserAction type, String mappingId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_TYPE).appendPath(String.valueOf(type.ordinal()))
                .appendPath(mappingId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user_sync ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserSyncColumns.ACTION_ID + " TEXT, "
                + UserSyncColumns.TYPE + " INTEGER NOT NULL, "
                + UserSyncColumns.MAPPING_ID + " TEXT NOT NULL, "
                + UserSyncColumns.METADATA + " TEXT, "
                + UserSyncColumns.IS_WAITLISTED + " INTEGER DEFAULT 0, "
                + "UNIQUE (type, mapping_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS user_sync");
    }
}
