/*
 * Maps a survey between a query row and the surveys ContentValues. Reading also picks up the
 * current user's completed and started flags. These are held in transient fields and are not among
 * the columns getContentValues writes. The questions list is neither read from nor written to the
 * row.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * A survey, global or tied to an item, with whether the current user started or completed it.
 */
public class Survey extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String applicationId;
    private String name;
    private String description;
    private String itemId;
    private boolean isGlobal;
    private List<SurveyQuestion> questions;

    /**
     * Transient, so these per-user flags are not part of Java serialization of the survey.
     */
    private transient boolean completedByCurrentUser;
    private transient boolean started;

    /**
     * Reads a row of UtilCursor.ISurveysQuery.
     */
    public Survey(Cursor cursor) {
        id = cursor.getString(UtilCursor.ISurveysQuery.SURVEY_ID);
        applicationId = cursor.getString(UtilCursor.ISurveysQuery.APPLICATION_ID);
        // Only 1 counts as true for the stored flags.
        completedByCurrentUser = cursor.getInt(UtilCursor.ISurveysQuery.COMPLETED) == 1;
        started = cursor.getInt(UtilCursor.ISurveysQuery.STARTED) == 1;
        // Always builds a Date, so a stored 0 becomes the epoch rather than null, unlike the write
        // side where a null date is stored as 0.
        updated = new Date(cursor.getLong(UtilCursor.ISurveysQuery.UPDATED));
        name = cursor.getString(UtilCursor.ISurveysQuery.NAME);
        description = cursor.getString(UtilCursor.ISurveysQuery.DESCRIPTION);
        itemId = cursor.getString(UtilCursor.ISurveysQuery.ITEM_ID);
        isGlobal = cursor.getInt(UtilCursor.ISurveysQuery.IS_GLOBAL) == 1;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("survey_id", id);
        cv.put("application_id", applicationId);
        cv.put("updated", updated == null ? 0 : updated.getTime());
        cv.put("name", name);
        cv.put("description", description);
        cv.put("item_id", itemId);
        cv.put("is_global", isGlobal ? 1 : 0);
        return cv;
    }

    public List<SurveyQuestion> getQuestions() {
        return questions;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCompletedByCurrentUser() {
        return completedByCurrentUser;
    }

    public void setCompletedByCurrentUser(boolean completedByCurrentUser) {
        this.completedByCurrentUser = completedByCurrentUser;
    }

    public boolean isStarted() {
        return started;
    }
}
