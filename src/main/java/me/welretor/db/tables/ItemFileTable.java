/*
 * Defines the item_file table, its column names and content URIs, and the SQL to create and drop
 * it; createTable also builds an index on item_file_id and so must not run twice without dropTable
 * in between.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.R;

public class ItemFileTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM_FILE).build();

    /**
     * Orders by display order, lowest first; rows stored without one default to 0 and come first.
     */
    public static final String DEFAULT_SORT_ALPHA = ItemFileColumns.DISPLAY_ORDER +" ASC ";

    public static final String CONTENT_TYPE = resources.getString(R.string.provider_itemfile_mimeType_dir);

    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_itemfile_showup_mimeType_item);

    public interface ItemFileColumns {
        String ITEM_FILE_ID = "item_file_id";
        String NAME = "item_file_name";
        String URL = "item_file_url";
        String DISPLAY_ORDER = "item_file_display_order";
        String ITEM_ID = "item_file_item_id";
    }

    public static Uri buildByItemId(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static Uri buildByItemFileId(String itemFileId){
        return CONTENT_URI.buildUpon().appendPath(itemFileId).build();
    }

    public static Uri buildByItemFileItemId(String itemFileItemId){
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemFileItemId).build();
    }

    public static void createTable(SQLiteDatabase db)
    {

        // item_file_id is unique with ON CONFLICT REPLACE, so storing a file id again overwrites
        // the earlier row; item_file_item_id is text referencing items(id).
        db.execSQL("CREATE TABLE item_file ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ItemFileColumns.ITEM_FILE_ID + " INTEGER NOT NULL,"
                + ItemFileColumns.NAME +" TEXT,"
                + ItemFileColumns.URL +" TEXT,"
                + ItemFileColumns.DISPLAY_ORDER +" INTEGER DEFAULT 0,"
                + ItemFileColumns.ITEM_ID + " TEXT REFERENCES items(id),"
                + "UNIQUE (item_file_id) ON CONFLICT REPLACE)");

        //creating the index
        createIndex(db);

    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS item_file");
    }

    private static void createIndex(SQLiteDatabase db)
    {
        String createIndexQuery = "CREATE INDEX  item_file_" + ItemFileColumns.ITEM_FILE_ID+" ON item_file( " + ItemFileColumns.ITEM_FILE_ID + " )";
        db.execSQL(createIndexQuery);
    }

}
