package me.welretor.tasks;

import android.content.ContentValues;
import android.os.AsyncTask;

import me.welretor.WelreTorApplication;
import me.welretor.db.tables.SurveyReferenceTable;

/**
 * Marks a survey (for an item, or on its own) completed by the user on the device, off the main
 * thread, then calls back on the main thread.
 */
public class UpdateSurveyTask extends AsyncTask<Void, Void, Void> {

    public interface SurveyUpdatedCallback {
        void surveyUpdated();
    }

    private final String mSurveyId;
    private final String mItemId;
    private final SurveyUpdatedCallback mCallback;

    private UpdateSurveyTask(String surveyId, String itemId, SurveyUpdatedCallback callback) {
        mSurveyId = surveyId;
        mItemId = itemId;
        mCallback = callback;
    }

    public static void completeSurvey(String surveyId, String itemId, SurveyUpdatedCallback callback) {
        new UpdateSurveyTask(surveyId, itemId, callback).execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        ContentValues values = new ContentValues();
        values.put("survey_id", mSurveyId);
        values.put("item_id", mItemId);
        values.put("started", 1);
        values.put("complete", 1);
        WelreTorApplication.getInstance().getContentResolver().insert(SurveyReferenceTable.CONTENT_URI, values);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mCallback.surveyUpdated();
    }
}
