package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the booth staff (users) of the exhibitor items.
 */
public class UserExhibitorMappingTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_EXHIBITOR_MAPPING).build();

    public interface UserExhibitorMappingColumns {
        String USER_ID = "user_id";
        String ITEM_ID = "item_id";
    }

    /**
     * The stored users of the booth staff; the item id is the next to last segment.
     */
    public static Uri buildGetLocalBoothStaffUsersByExhibitorId(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(itemId).appendPath(PATH_LOCAL).build();
    }

    /**
     * The user ids of the booth staff, stored users or not.
     */
    public static Uri buildGetBoothStaffUserIdsByExhibitorId(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(itemId).appendPath(PATH_IDS).build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user_exhibitor_mapping ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserExhibitorMappingColumns.USER_ID + " TEXT NOT NULL, "
                + UserExhibitorMappingColumns.ITEM_ID + " TEXT NOT NULL, "
                + "UNIQUE (user_id, item_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS user_exhibitor_mapping");
    }
}
