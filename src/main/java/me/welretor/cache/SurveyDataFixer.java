package me.welretor.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.welretor.StateManager;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.model.SurveyQuestionResponse;
import me.welretor.model.UserDump;

/**
 * Brings the user's survey progress in line with the answers of a user dump: a survey with an
 * answer is started, and complete once every one of its questions is answered.
 */
public class SurveyDataFixer {

    private final UserDump mUserDump;

    public SurveyDataFixer(UserDump userDump) {
        mUserDump = userDump;
    }

    public void updateCompletedAndStartedSurveys(Context context) {
        // The answered question ids of each survey, per item ("" for a survey not tied to one).
        Map<String, Set<String>> answered = new HashMap<>();
        Map<String, String[]> surveyAndItem = new HashMap<>();
        for (SurveyQuestionResponse response : mUserDump.getSurveyQuestionResponses()) {
            if (response.isDisabled() || response.getSurveyId() == null) {
                continue;
            }
            String itemId = response.getItemId() == null ? "" : response.getItemId();
            String key = response.getSurveyId() + "/" + itemId;
            if (!answered.containsKey(key)) {
                answered.put(key, new HashSet<String>());
                surveyAndItem.put(key, new String[]{response.getSurveyId(), itemId});
            }
            answered.get(key).add(response.getQuestionId());
        }
        for (Map.Entry<String, Set<String>> entry : answered.entrySet()) {
            String surveyId = surveyAndItem.get(entry.getKey())[0];
            ContentValues values = new ContentValues();
            values.put("survey_id", surveyId);
            values.put("item_id", surveyAndItem.get(entry.getKey())[1]);
            values.put("started", 1);
            values.put("complete", entry.getValue().containsAll(questionIds(context, surveyId)) ? 1 : 0);
            context.getContentResolver().insert(SurveyReferenceTable.CONTENT_URI, values);
        }
    }

    private static Set<String> questionIds(Context context, String surveyId) {
        Set<String> ids = new HashSet<>();
        Cursor cursor = context.getContentResolver().query(SurveyQuestionsTable.buildQuestionsForSurveyUri(surveyId),
                new String[]{"question_id"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Keeps each answered question answered for its item, so a survey resumes at the first
     * question without an answer.
     */
    public void markUserQuestionResponsesAsAnswered() {
        for (SurveyQuestionResponse response : mUserDump.getSurveyQuestionResponses()) {
            if (response.getQuestionId() != null) {
                StateManager.setSurveyQuestionAnswered(response.getQuestionId(), response.getItemId(), !response.isDisabled());
            }
        }
    }
}
