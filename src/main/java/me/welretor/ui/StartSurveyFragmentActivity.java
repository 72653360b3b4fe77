package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The start page of a survey not begun yet: its name and description, and a button that opens the
 * questions. Opened with the survey, or with its id from a route.
 */
public class StartSurveyFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    private static final String SURVEY = "survey";
    private static final String SURVEY_ID = "surveyId";
    private static final String ITEM_ID = "itemId";
    private static final String ACTIVITY_ID = "activity_id";

    public static Intent createIntent(Context context, Survey survey) {
        return createIntent(context, survey, null, null);
    }

    public static Intent createIntent(Context context, Survey survey, String itemId, String activityId) {
        Intent intent = new Intent(context, StartSurveyFragmentActivity.class);
        intent.putExtra(SURVEY, survey);
        intent.putExtra(ITEM_ID, itemId);
        intent.putExtra(ACTIVITY_ID, activityId);
        return intent;
    }

    public static Intent createIntent(Context context, String surveyId, String itemId, String activityId) {
        Intent intent = new Intent(context, StartSurveyFragmentActivity.class);
        intent.putExtra(SURVEY_ID, surveyId);
        intent.putExtra(ITEM_ID, itemId);
        intent.putExtra(ACTIVITY_ID, activityId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new StartSurveyFragment();
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        return fragment;
    }

    /**
     * The page itself; a survey given only by id is looked up among the stored surveys.
     */
    public static class StartSurveyFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private static final int SURVEYS_LOADER = 0;

        private Survey mSurvey;
        private TextView mNameView;
        private TextView mDescriptionView;
        private Button mStartButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.start_survey, container, false);
            mNameView = (TextView) root.findViewById(R.id.survey_name);
            mDescriptionView = (TextView) root.findViewById(R.id.survey_description);
            mStartButton = (Button) root.findViewById(R.id.start_survey_button);
            mStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(SurveyPagerFragmentActivity.createIntent(getActivity(), mSurvey,
                            getArguments().getString(ITEM_ID), getArguments().getString(ACTIVITY_ID)));
                    getActivity().finish();
                }
            });
            setFlockActionBarTitle(getString(R.string.surveys));

            mSurvey = (Survey) getArguments().getSerializable(SURVEY);
            if (mSurvey != null) {
                showSurvey();
            } else {
                mStartButton.setEnabled(false);
                getLoaderManager().restartLoader(SURVEYS_LOADER, null, this);
            }
            return root;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getActivity(), SurveyTable.CONTENT_URI, UtilCursor.ISurveysQuery.PROJECTION, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            String surveyId = getArguments().getString(SURVEY_ID);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (StringUtils.equals(surveyId, cursor.getString(UtilCursor.ISurveysQuery.SURVEY_ID))) {
                        mSurvey = new Survey(cursor);
                        showSurvey();
                        return;
                    }
                } while (cursor.moveToNext());
            }
            Toast.makeText(getActivity(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        private void showSurvey() {
            mNameView.setText(mSurvey.getName());
            if (StringUtils.isNotBlank(mSurvey.getDescription())) {
                mDescriptionView.setText(mSurvey.getDescription());
                mDescriptionView.setVisibility(View.VISIBLE);
            } else {
                mDescriptionView.setVisibility(View.GONE);
            }
            mStartButton.setEnabled(true);
        }
    }
}
