/*
 * Defines the survey_list_mapping table, which links a survey id to a list id under its own
 * mapping id, plus the base content URI.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the surveys that apply to all items of a list.
 */
public class SurveyListMappingTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_LIST_MAPPING).build();

    public interface SurveyListMappingColumns {
        String LIST_MAPPING_ID = "list_mapping_id";
        String SURVEY_ID = "survey_id";
        String LIST_ID = "list_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // Uniqueness is on list_mapping_id alone, so the same survey and list pair can appear in
        // two rows with different mapping ids. survey_id and list_id may also be null.
        db.execSQL("CREATE TABLE survey_list_mapping ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SurveyListMappingColumns.LIST_MAPPING_ID + " TEXT NOT NULL, "
                + SurveyListMappingColumns.SURVEY_ID + " TEXT, "
                + SurveyListMappingColumns.LIST_ID + " TEXT, "
                + "UNIQUE (list_mapping_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS survey_list_mapping");
    }
}
