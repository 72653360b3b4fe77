/*
 * Defines the surveys table, one row per survey id with application id, update time, name,
 * description, optional item and a global flag. It also provides the base URI and a URI for the
 * surveys of an item.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the surveys of the event.
 */
public class SurveyTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEYS).build();

    public interface SurveyColumns {
        String SURVEY_ID = "survey_id";
        String APPLICATION_ID = "application_id";
        String UPDATED = "updated";
        String NAME = "name";
        String DESCRIPTION = "description";
        String ITEM_ID = "item_id";
        String IS_GLOBAL = "is_global";
    }

    /**
     * The surveys of an item: those tied to it and those of its list.
     */
    public static Uri buildSurveysForItemIdUri(String itemId) {
        // Yields base/PATH_ITEM/itemId, the same shape as the item URIs of the poll, rating and
        // showup tables.
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // is_global defaults to 0, so a survey written without the flag reads as not global. A
        // repeated survey id replaces the whole row.
        db.execSQL("CREATE TABLE surveys ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SurveyColumns.SURVEY_ID + " TEXT NOT NULL, "
                + SurveyColumns.APPLICATION_ID + " TEXT, "
                + SurveyColumns.UPDATED + " INTEGER DEFAULT 0, "
                + SurveyColumns.NAME + " TEXT, "
                + SurveyColumns.DESCRIPTION + " TEXT, "
                + SurveyColumns.ITEM_ID + " TEXT, "
                + SurveyColumns.IS_GLOBAL + " INTEGER DEFAULT 0, "
                + "UNIQUE (survey_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS surveys");
    }
}
