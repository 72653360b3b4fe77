/*
 * Works in two phases. doInBackground runs off the main thread: it reads the stored answers for
 * each of the survey's questions, parses each JSON array into a list keyed by question id, and
 * inserts a survey reference row marked started and complete. onPostExecute then sends the
 * collected map to the server from the main thread. The callback is called only from the server
 * response handler. Tasks are created only through completeSurvey, which starts them right away.
 */
package me.welretor.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.model.SurveyQuestionResponse;

/**
 * Completes a survey (for an item, or on its own): marks it completed by the user on the device
 * and sends the answers stored for its questions to the server, then calls back on the main thread
 * once the server took them.
 */
public class UpdateSurveyTask extends AsyncTask<Void, Void, Map<String, List<String>>> {

    public interface SurveyUpdatedCallback {
        void surveyUpdated();
    }

    private final String mSurveyId;
    private final String mItemId;
    private final SurveyUpdatedCallback mCallback;

    /**
     * The constructor is private, so each task is both created and executed by completeSurvey; an
     * AsyncTask can run only once.
     */
    private UpdateSurveyTask(String surveyId, String itemId, SurveyUpdatedCallback callback) {
        mSurveyId = surveyId;
        mItemId = itemId;
        mCallback = callback;
    }

    public static void completeSurvey(String surveyId, String itemId, SurveyUpdatedCallback callback) {
        new UpdateSurveyTask(surveyId, itemId, callback).execute();
    }

    @Override
    protected Map<String, List<String>> doInBackground(Void... params) {
        // A LinkedHashMap keeps the questions in the DISPLAY_ORDER the query sorts by.
        Map<String, List<String>> responses = new LinkedHashMap<>();
        Cursor cursor = WelreTorApplication.getInstance().getContentResolver().query(
                SurveyQuestionsTable.buildQuestionsForSurveyUri(mSurveyId),
                new String[]{SurveyQuestionsTable.SurveyQuestionColumns.QUESTION_ID, SurveyQuestionsTable.SurveyQuestionColumns.RESPONSES},
                null, null, SurveyQuestionsTable.SurveyQuestionColumns.DISPLAY_ORDER);
        if (cursor != null) {
            try {
                Gson gson = new Gson();
                Type answerType = new TypeToken<List<String>>() {
                }.getType();
                while (cursor.moveToNext()) {
                    // Column 1 is RESPONSES in the projection. For example, ["a","b"] parses to a
                    // list of two. Gson returns null for a null column, and such questions are
                    // left out of the map.
                    List<String> answer = gson.fromJson(cursor.getString(1), answerType);
                    if (answer != null) {
                        responses.put(cursor.getString(0), answer);
                    }
                }
            } finally {
                // The cursor is closed even if parsing throws.
                cursor.close();
            }
        }

        // The local record is written here, before the answers are sent, so it does not depend on
        // the server's outcome.
        ContentValues values = new ContentValues();
        values.put("survey_id", mSurveyId);
        values.put("item_id", mItemId);
        values.put("started", 1);
        values.put("complete", 1);
        WelreTorApplication.getInstance().getContentResolver().insert(SurveyReferenceTable.CONTENT_URI, values);
        // The map is passed to onPostExecute on the main thread.
        return responses;
    }

    @Override
    protected void onPostExecute(Map<String, List<String>> responses) {
        ServerApi.answerSurvey(mSurveyId, mItemId, responses, new NetworkRequestCallBack<List<SurveyQuestionResponse>>() {
            @Override
            protected void handleResponse(ApiResponse<List<SurveyQuestionResponse>> response) {
                // This is reached only on a successful server response.
                mCallback.surveyUpdated();
            }
        });
    }
}
