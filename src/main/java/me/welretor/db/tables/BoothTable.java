/*
 * Creates and drops the booth table through raw SQL and exposes its content URI and column names.
 * Each row links a booth to an exhibitor item and a map level by their ids.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the exhibitor booths of the map levels.
 */
public class BoothTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BOOTH).build();

    public interface BoothColumns {
        String BOOTH_ID = "booth_id";
        String NAME = "booth_name";
        /**
         * The item and level ids are plain text without foreign keys, so they can point at rows
         * not yet stored.
         */
        String ITEM_ID = "booth_item_id";
        String LEVEL_ID = "booth_level_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // A repeated booth_id replaces the earlier row.
        db.execSQL("CREATE TABLE booth ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BoothColumns.BOOTH_ID + " TEXT NOT NULL, "
                + BoothColumns.NAME + " TEXT, "
                + BoothColumns.ITEM_ID + " TEXT, "
                + BoothColumns.LEVEL_ID + " TEXT, "
                + "UNIQUE (booth_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS booth");
    }
}
