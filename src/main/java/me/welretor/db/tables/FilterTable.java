package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the filters of the lists. Each row carries its group and list, and
 * whether the user applied it (the column name keeps its original spelling).
 */
public class FilterTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILTER).build();

    public interface FilterColumns {
        String FILTER_ID = "filter_id";
        String NAME = "filter_name";
        String COLOR = "color";
        String FILTER_GROUP_ID = "filter_group_id";
        String FILTER_GROUP_NAME = "filter_group_name";
        String FILTER_GROUP_TYPE = "filter_group_type";
        String LIST_ID = "list_id";
        String IS_APPLIED = "filer_is_applied";
    }

    public static Uri buildFilterByListIdUri(String listId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_LIST).appendPath(listId).build();
    }

    /**
     * The exhibitor categories of an exhibitor item.
     */
    public static Uri buildExhibitorCategoryByItemId(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE filter ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FilterColumns.FILTER_ID + " TEXT NOT NULL, "
                + FilterColumns.NAME + " TEXT, "
                + FilterColumns.COLOR + " TEXT, "
                + FilterColumns.FILTER_GROUP_ID + " TEXT, "
                + FilterColumns.FILTER_GROUP_NAME + " TEXT, "
                + FilterColumns.FILTER_GROUP_TYPE + " TEXT, "
                + FilterColumns.LIST_ID + " TEXT, "
                + FilterColumns.IS_APPLIED + " INTEGER DEFAULT 0, "
                + "UNIQUE (filter_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS filter");
    }
}
