/*
 * Creates and drops the filter_reference join table, one row per filter and item pair, and exposes
 * its content URI and column names.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the items each filter applies to.
 */
public class FilterReferencesTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILTER_REFERENCE).build();

    public interface FilterReferenceColumns {
        String FILTER_ID = "filter_id";
        String ITEM_ID = "item_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // Both ids are required, and the pair is the key, so storing the same link again replaces
        // the row and never duplicates it.
        db.execSQL("CREATE TABLE filter_reference ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FilterReferenceColumns.FILTER_ID + " TEXT NOT NULL, "
                + FilterReferenceColumns.ITEM_ID + " TEXT NOT NULL, "
                + "UNIQUE (filter_id, item_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS filter_reference");
    }
}
