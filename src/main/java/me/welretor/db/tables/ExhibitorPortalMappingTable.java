/*
 * Creates and drops the exhibitor_portal_mapping table through raw SQL and exposes its content URI
 * and column names. Each row links one exhibitor item to one exhibitor portal.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the links between exhibitor items and their exhibitor portals.
 */
public class ExhibitorPortalMappingTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_EXHIBITOR_PORTAL_MAPPING).build();

    public interface ExhibitorPortalMappingColumns {
        String MAPPING_ID = "mapping_id";
        String ITEM_ID = "item_id";
        String EXHIBITOR_PORTAL_ID = "exhibitor_portal_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // Uniqueness rests on mapping_id alone. The same item and portal pair may therefore appear
        // in several rows under different mapping ids, and either link column may be null.
        db.execSQL("CREATE TABLE exhibitor_portal_mapping ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ExhibitorPortalMappingColumns.MAPPING_ID + " TEXT NOT NULL, "
                + ExhibitorPortalMappingColumns.ITEM_ID + " TEXT, "
                + ExhibitorPortalMappingColumns.EXHIBITOR_PORTAL_ID + " TEXT, "
                + "UNIQUE (mapping_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS exhibitor_portal_mapping");
    }
}
