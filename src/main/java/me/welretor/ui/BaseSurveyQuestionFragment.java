/*
 * Base for survey pager pages, each showing one survey question passed in the arguments. On resume
 * it records a view metric tied to the survey and, when present, to the item id. Subclasses call
 * updateSurveyQuestion to store an answered question: it is inserted through the content resolver
 * off the main thread, and then the host pager moves to the next page. The host must be a
 * SurveyPagerFragmentActivity, which is cast once in onActivityCreated.
 */
package me.welretor.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.image.Utils;
import me.welretor.model.SurveyQuestion;

import org.apache.commons.lang3.repacked.StringUtils;

public abstract class BaseSurveyQuestionFragment extends BaseFragment {

	public static final String ITEM_ID = "item_id";

	public static final String SURVEY_QUESTION = "survey_question";

	protected SurveyPagerFragmentActivity mActivity;

	protected SurveyQuestion mSurveyQuestion;

	protected String mItemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires arguments; a missing question leaves mSurveyQuestion null, which onResume
		// tolerates but trackSubmitSurveyResponseButton does not.
		mSurveyQuestion = (SurveyQuestion) getArguments().getSerializable(SURVEY_QUESTION);

	}

	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = (SurveyPagerFragmentActivity) getActivity();

	}

	@Override
	public void onResume() {
		super.onResume();

		mItemId = getArguments().getString(ITEM_ID);

		// The metric is skipped when the question is missing or its survey id is blank.
		if (mSurveyQuestion != null && StringUtils.isNotBlank(mSurveyQuestion.getSurveyId())) {
			MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("view")
					.setIdentifier("surveyQuestion");
			TrackerHelper.TrackedSurvey trackedSurvey = new TrackerHelper.TrackedSurvey(mSurveyQuestion.getSurveyId());
			if (StringUtils.isNotBlank(mItemId)) {
				trackedSurvey.setItemId(mItemId);
			}
			metricBuilder.addMetadata("Survey", trackedSurvey);
			metricBuilder.addMetadata("SurveyQuestionId", mSurveyQuestion.getId()).track();
		}
	}

	@Override
	public String getViewTrackerConstant() {
		return "surveyQuestion";
	}

	protected void updateSurveyQuestion(SurveyQuestion surveyQuestion) {
		// Must be called after onActivityCreated, since the task uses mActivity.
		new UpdateSurveyQuestionTask().execute(surveyQuestion);
	}

	protected void trackSubmitSurveyResponseButton(List<String> surveyResponses) {
		List<Integer> ids = new ArrayList<>();
		// A null or empty list still tracks the metric, with an empty id list.
		if (surveyResponses != null && !surveyResponses.isEmpty()) {
			for (String id : surveyResponses) {
				ids.add(Utils.stringToInt(id));
			}
		}

		MetricBuilder.create().setMetricType("action")
				.setIdentifier("submitSurveyResponseButton")
				.addMetadata("SurveyId", mSurveyQuestion.getSurveyId())
				.addMetadata("SurveyQuestionId", mSurveyQuestion.getId())
				.addMetadata("SurveyResponses", ids)
				.addMetadata("View", getViewTrackerConstant()).track();
	}

	private class UpdateSurveyQuestionTask extends AsyncTask<SurveyQuestion, Void, Void> {

		@Override
		protected Void doInBackground(SurveyQuestion... params) {
			SurveyQuestion surveyQuestion = params[0];

			Uri uri = SurveyQuestionsTable.buildSurveyQuestionForIdUri(surveyQuestion.getId());

			// Runs on a background thread; onPostExecute runs on the main thread only after this
			// insert returns, so the page advances only once the question is stored.
			mActivity.getContentResolver().insert(uri, surveyQuestion.getContentValues());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mActivity.nextPage();
		}

	}

}
