package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Full text search over the users and the items of the event. Rows are kept by triggers on the
 * user and items tables: type 2 rows point at a complete user, type 1 rows at a complete item, and
 * the section groups the results (the item's list name, or "People").
 */
public class GlobalSearchFTSTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GLOBAL_SEARCH).build();

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_USER = 2;

    public static final String GLOBAL_SEARCH_SORT_ORDER = "global_search_table.global_search_section COLLATE LOCALIZED, "
            + "global_search_table.global_search_text COLLATE LOCALIZED";

    public interface GlobalSearchColumns {
        String TYPE = "global_search_type";
        String USER_ID = "global_search_user_id";
        String ITEM_ID = "global_search_item_id";
        String SECTION = "global_search_section";
        String TEXT = "global_search_text";
    }

    public static Uri builSearchUriI(String query) {
        return CONTENT_URI.buildUpon().appendPath(query).build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE VIRTUAL TABLE global_search_table USING fts4("
                + GlobalSearchColumns.TYPE + ", "
                + GlobalSearchColumns.USER_ID + ", "
                + GlobalSearchColumns.ITEM_ID + ", "
                + GlobalSearchColumns.SECTION + ", "
                + GlobalSearchColumns.TEXT + ")");
    }

    /**
     * Each write of a user or a complete item replaces its search row; a user has one only while it
     * is complete.
     */
    public static void createGlobalSearchDataTrigger(SQLiteDatabase db) {
        String userRow = " BEGIN DELETE FROM global_search_table WHERE global_search_user_id = new.user_id;"
                + " INSERT INTO global_search_table (global_search_type, global_search_user_id, global_search_section, global_search_text)"
                + " SELECT " + TYPE_USER + ", new.user_id, 'People', ifnull(new.first_name, '') || ' ' || ifnull(new.last_name, '')"
                + " || ' ' || ifnull(new.title, '') || ' ' || ifnull(new.company, '')"
                + " WHERE new.is_complete = 1 AND new.is_guest = 0 AND new.is_disabled = 0; END";
        db.execSQL("CREATE TRIGGER global_search_user_insert AFTER INSERT ON user" + userRow);
        db.execSQL("CREATE TRIGGER global_search_user_update AFTER UPDATE ON user" + userRow);
        db.execSQL("CREATE TRIGGER global_search_user_delete AFTER DELETE ON user BEGIN"
                + " DELETE FROM global_search_table WHERE global_search_user_id = old.user_id; END");

        String itemRow = " BEGIN DELETE FROM global_search_table WHERE global_search_item_id = new.id;"
                + " INSERT INTO global_search_table (global_search_type, global_search_item_id, global_search_section, global_search_text)"
                + " SELECT " + TYPE_ITEM + ", new.id, ifnull((SELECT name FROM list WHERE list.list_id = new.list_id), ''),"
                + " ifnull(new.name, '') || ' ' || ifnull(new.description, '') WHERE new.complete = 1; END";
        db.execSQL("CREATE TRIGGER global_search_item_insert AFTER INSERT ON items WHEN new.complete = 1" + itemRow);
        db.execSQL("CREATE TRIGGER global_search_item_update AFTER UPDATE ON items WHEN old.complete = 1 OR new.complete = 1" + itemRow);
        db.execSQL("CREATE TRIGGER global_search_item_delete AFTER DELETE ON items WHEN old.complete = 1 BEGIN"
                + " DELETE FROM global_search_table WHERE global_search_item_id = old.id; END");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS global_search_table");
    }
}
