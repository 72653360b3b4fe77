/*
 * Defines the search_suggest table, which holds a body text per item along with its topic id. Its
 * base content URI uses the literal table name as the path segment rather than a shared constant.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema for the search suggestions: the searchable text of an item of a list.
 */
public class SearchSuggestTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("search_suggest").build();

    public interface SearchSuggestColumns {
        String TOPIC_ID = "topic_id";
        String ITEM_ID = "item_id";
        String BODY = "body";
    }

    public static void createTable(SQLiteDatabase db) {
        // item_id is unique with replace but nullable. SQLite lets many NULL keys coexist, so only
        // rows that have an item id are deduplicated.
        db.execSQL("CREATE TABLE search_suggest ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SearchSuggestColumns.TOPIC_ID + " TEXT, "
                + SearchSuggestColumns.ITEM_ID + " TEXT, "
                + SearchSuggestColumns.BODY + " TEXT, "
                + "UNIQUE (item_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS search_suggest");
    }
}
