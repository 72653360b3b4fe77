/*
 * Creates and drops the badges table through raw SQL and exposes its content URI and column names.
 * Callers use the column constants to read rows.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the badges a user can earn.
 */
public class BadgesTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BADGE).build();

    public interface BadgesColumns {
        String BADGE_ID = "badge_id";
        String NAME = "name";
        String DESCRIPTION = "badge_description";
        String IMAGE_URL = "badge_image_url";
        String DISABLED_IMAGE_URL = "badge_disabled_image_url";
        /**
         * Defaults to 0, so badges saved without an order sort together.
         */
        String DISPLAY_ORDER = "badges_display_order";
    }

    public static void createTable(SQLiteDatabase db) {
        // On a repeated badge_id, REPLACE deletes the old row and inserts a new one, so the badge
        // gets a fresh _id unless one is supplied.
        db.execSQL("CREATE TABLE badges ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BadgesColumns.BADGE_ID + " TEXT NOT NULL, "
                + BadgesColumns.NAME + " TEXT, "
                + BadgesColumns.DESCRIPTION + " TEXT, "
                + BadgesColumns.IMAGE_URL + " TEXT, "
                + BadgesColumns.DISABLED_IMAGE_URL + " TEXT, "
                + BadgesColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0, "
                + "UNIQUE (badge_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS lets this run before the table has ever been created.
        db.execSQL("DROP TABLE IF EXISTS badges");
    }
}
