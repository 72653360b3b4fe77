/*
 * Carries the ids of the question, survey and item an answer belongs to; the fields have getters
 * only.
 */
package me.welretor.model;

/**
 * The current user's answer to a survey question.
 */
public class SurveyQuestionResponse extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String questionId;
    private String surveyId;
    private String itemId;

    public String getQuestionId() {
        return questionId;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public String getItemId() {
        return itemId;
    }
}
