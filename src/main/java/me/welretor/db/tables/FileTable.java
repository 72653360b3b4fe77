/*
 * Creates and drops the file table through raw SQL, exposes its content URI and column names, and
 * builds URIs that select the files of one list.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the files and links of the file lists.
 */
public class FileTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILE).build();

    public interface FileColumns {
        String FILE_ID = "file_id";
        String NAME = "file_name";
        String URL = "file_url";
        String DISPLAY_ORDER = "file_display_order";
        String LIST_ID = "file_list_id";
    }

    /**
     * For a listId of "abc" this gives CONTENT_URI, then the list path segment, then "abc".
     * appendPath encodes the id, so slashes inside it stay in one segment.
     */
    public static Uri buildByListId(String listId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_LIST).appendPath(listId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // display_order defaults to 0, and list_id may be null, which leaves a file outside every
        // list.
        db.execSQL("CREATE TABLE file ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FileColumns.FILE_ID + " TEXT NOT NULL, "
                + FileColumns.NAME + " TEXT, "
                + FileColumns.URL + " TEXT, "
                + FileColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0, "
                + FileColumns.LIST_ID + " TEXT, "
                + "UNIQUE (file_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS file");
    }
}
