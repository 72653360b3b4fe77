/*
 * Maps a survey question between a query row and the questions ContentValues, with the option list
 * and the user's responses encoded as Gson JSON strings. The cursor constructor reads options back
 * but not responses. Responses therefore exist only after setResponses, and getContentValues
 * writes them.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * A question of a survey: type 1 is a free response, type 2 a multiple choice among the options.
 */
public class SurveyQuestion extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * One shared Gson handles the options and responses JSON for every question.
     */
    private static final Gson GSON = new Gson();

    private String surveyId;
    private String name;
    private String description;
    private int type;
    private List<String> options;
    private int minSelections;
    private int maxSelections;
    private int points;
    private int displayOrder;
    private List<String> responses;

    /**
     * Reads a row of UtilCursor.ISurveyQuestionsQuery.
     */
    public SurveyQuestion(Cursor cursor) {
        id = cursor.getString(UtilCursor.ISurveyQuestionsQuery.QUESTION_ID);
        description = cursor.getString(UtilCursor.ISurveyQuestionsQuery.DESCRIPTION);
        name = cursor.getString(UtilCursor.ISurveyQuestionsQuery.NAME);
        // The TypeToken makes Gson build a List of String; a null column yields a null list.
        options = GSON.fromJson(cursor.getString(UtilCursor.ISurveyQuestionsQuery.OPTIONS),
                new TypeToken<List<String>>() {
                }.getType());
        surveyId = cursor.getString(UtilCursor.ISurveyQuestionsQuery.SURVEY_ID);
        type = cursor.getInt(UtilCursor.ISurveyQuestionsQuery.TYPE);
        // A stored 0 gives the epoch date, not null.
        updated = new Date(cursor.getLong(UtilCursor.ISurveyQuestionsQuery.UPDATED));
        minSelections = cursor.getInt(UtilCursor.ISurveyQuestionsQuery.MIN_SELECTIONS);
        maxSelections = cursor.getInt(UtilCursor.ISurveyQuestionsQuery.MAX_SELECTIONS);
        points = cursor.getInt(UtilCursor.ISurveyQuestionsQuery.POINTS);
        displayOrder = cursor.getInt(UtilCursor.ISurveyQuestionsQuery.DISPLAY_ORDER);
    }

    /**
     * The row of the survey questions table.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("question_id", id);
        cv.put("survey_id", surveyId);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("type", type);
        // A null list is written as the JSON text null, which Gson reads back as a null list.
        cv.put("options", GSON.toJson(options));
        cv.put("updated", updated == null ? 0 : updated.getTime());
        cv.put("min_selections", minSelections);
        cv.put("max_selections", maxSelections);
        cv.put("points", points);
        cv.put("survey_display_order", displayOrder);
        // Holds whatever setResponses last stored, or the JSON text null if it was never called.
        cv.put("responses", GSON.toJson(responses));
        return cv;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMinSelections() {
        return minSelections;
    }

    public int getMaxSelections() {
        return maxSelections;
    }

    /**
     * The user's answer: the text of a free response, or the options picked.
     */
    public void setResponses(List<String> responses) {
        // The list is kept as given, not copied, so later changes by the caller show up in the
        // next getContentValues.
        this.responses = responses;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public int getType() {
        return type;
    }

    public List<String> getOptions() {
        return options;
    }
}
