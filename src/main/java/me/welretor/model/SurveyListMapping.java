/*
 * Links a survey id to a list id as a BaseModel and turns the pair, together with the inherited
 * id, into ContentValues for a database row.
 */
package me.welretor.model;

import android.content.ContentValues;

public class SurveyListMapping extends BaseModel {


    private static final long serialVersionUID = 1L;

    private int surveyId;
    private int listId;

    public int getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    /**
     * Fills three columns, with the inherited id going to list_mapping_id; unset ints are written
     * as 0 rather than left out.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("list_mapping_id", id);
        cv.put("survey_id", surveyId);
        cv.put("list_id", listId);
        return cv;
    }

    @Override
    public String toString() {
        return "SurveyListMapping{" +
                "surveyId=" + surveyId +
                ", listId=" + listId +
                '}';
    }
}
