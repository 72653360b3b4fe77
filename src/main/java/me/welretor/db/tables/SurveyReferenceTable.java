/*
 * Defines the survey_reference table, one row per survey and item pair with completed and started
 * flags, plus its base content URI.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the user's progress in each survey, per item (an empty item id for
 * a global survey).
 */
public class SurveyReferenceTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_REFERENCE).build();

    public interface SurveyReferenceColumns {
        String ITEM_ID = "item_id";
        String SURVEY_ID = "survey_id";
        String COMPLETE = "complete";
        String STARTED = "started";
    }

    public static void createTable(SQLiteDatabase db) {
        // The pair survey_id, item_id is unique with replace. Because item_id has a non-null
        // default, a row inserted without an item id still takes part in the key. A second such
        // insert for the same survey therefore replaces the first, whereas an explicitly inserted
        // null would not conflict.
        db.execSQL("CREATE TABLE survey_reference ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SurveyReferenceColumns.ITEM_ID + " TEXT DEFAULT '', "
                + SurveyReferenceColumns.SURVEY_ID + " TEXT NOT NULL, "
                + SurveyReferenceColumns.COMPLETE + " INTEGER DEFAULT 0, "
                + SurveyReferenceColumns.STARTED + " INTEGER DEFAULT 0, "
                + "UNIQUE (survey_id, item_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS survey_reference");
    }
}
