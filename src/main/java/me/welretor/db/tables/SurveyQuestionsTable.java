/*
 * Defines the survey_questions table, one row per question id with its survey, text, type,
 * options, selection limits, points, display order and responses. It also builds URIs for the
 * questions of a survey and for a single question.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the questions of the surveys. Options, and the responses of a
 * question the user answered, are kept as JSON.
 */
public class SurveyQuestionsTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_QUESTIONS).build();

    public interface SurveyQuestionColumns {
        String QUESTION_ID = "question_id";
        String SURVEY_ID = "survey_id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String TYPE = "type";
        String OPTIONS = "options";
        String UPDATED = "updated";
        String MIN_SELECTIONS = "min_selections";
        String MAX_SELECTIONS = "max_selections";
        String POINTS = "points";
        String DISPLAY_ORDER = "survey_display_order";
        String RESPONSES = "responses";
    }

    public static Uri buildQuestionsForSurveyUri(String surveyId) {
        // Yields base/PATH_SURVEY_ID/surveyId, two segments after the base. A single question is
        // base/questionId, one segment. Each id is encoded by appendPath.
        return CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_ID).appendPath(surveyId).build();
    }

    public static Uri buildSurveyQuestionForIdUri(String questionId) {
        return CONTENT_URI.buildUpon().appendPath(questionId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // type is INTEGER with no default, so it is null when omitted. The selection limits,
        // points and display order default to 0, so any of these left out reads as 0. Inserting a
        // question id that is already stored replaces the whole row, which clears responses unless
        // they are written again with it.
        db.execSQL("CREATE TABLE survey_questions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SurveyQuestionColumns.QUESTION_ID + " TEXT NOT NULL, "
                + SurveyQuestionColumns.SURVEY_ID + " TEXT, "
                + SurveyQuestionColumns.NAME + " TEXT, "
                + SurveyQuestionColumns.DESCRIPTION + " TEXT, "
                + SurveyQuestionColumns.TYPE + " INTEGER, "
                + SurveyQuestionColumns.OPTIONS + " TEXT, "
                + SurveyQuestionColumns.UPDATED + " INTEGER DEFAULT 0, "
                + SurveyQuestionColumns.MIN_SELECTIONS + " INTEGER DEFAULT 0, "
                + SurveyQuestionColumns.MAX_SELECTIONS + " INTEGER DEFAULT 0, "
                + SurveyQuestionColumns.POINTS + " INTEGER DEFAULT 0, "
                + SurveyQuestionColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0, "
                + SurveyQuestionColumns.RESPONSES + " TEXT, "
                + "UNIQUE (question_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS survey_questions");
    }
}
