/*
 * Shows a confirmation screen for a submitted survey: the Survey passed in through the fragment
 * arguments supplies the name and description, and a cursor of that survey's questions is loaded
 * to total the points earned. onCreateView must run before the loader callbacks because it sets
 * mSurvey, which onCreateLoader reads to build the query uri. The loader lives on the activity's
 * loader manager, so onLoadFinished checks that the fragment is still attached before it touches
 * resources.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class SurveyFinishedFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String SURVEY = "survey";

    private static final int SURVEY_QUESTIONS_LOADER = 0;

    private static final String TAG = LogUtils.getTag(SurveyFinishedFragment.class);

    private Survey mSurvey;

    private TextView mPointsView;

    public static SurveyFinishedFragment createFragment(Survey survey) {

        Bundle args = new Bundle();
        // Stored as Serializable and read back under the same key in onCreateView, so instances
        // must come from this factory or getArguments() is null there.
        args.putSerializable(SURVEY, survey);

        SurveyFinishedFragment fragment = new SurveyFinishedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFlockActionBarTitle(getString(R.string.survey_submitted));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.survey_finished, container, false);

        mSurvey = (Survey) getArguments().getSerializable(SURVEY);

        TextView surveyNameView = (TextView) layout.findViewById(R.id.survey_name);
        surveyNameView.setText(mSurvey.getName());

        TextView surveyDescriptionView = (TextView) layout.findViewById(R.id.survey_description);
        // A blank or whitespace-only description leaves whatever text the layout already defines.
        if(!StringUtils.isBlank(mSurvey.getDescription())) {
            surveyDescriptionView.setText(mSurvey.getDescription());
        }

        mPointsView = (TextView) layout.findViewById(R.id.survey_points);

        // restartLoader rather than initLoader drops any earlier loader with id 0 on the activity,
        // so each new view runs a fresh query for this survey.
        getActivity().getSupportLoaderManager().restartLoader(SURVEY_QUESTIONS_LOADER, null, this);

        return layout;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri uri = SurveyQuestionsTable.buildQuestionsForSurveyUri(mSurvey.getId());

        return new CursorLoader(getActivity(), uri, UtilCursor.ISurveyQuestionsQuery.PROJECTION,
                null, null, "survey_display_order");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Results can arrive after the fragment is detached, and getResources() below would then
        // throw.
        if (!isAdded()) {
            return;
        }

        try{
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and points stays 0.
            cursor.moveToFirst();

            int points = 0;

            while (!cursor.isAfterLast()) {
                // Sums the int at column index 10 over every question row; for example, rows
                // holding 2, 0 and 3 give 5.
                points += cursor.getInt(10);
                cursor.moveToNext();
            }

            final int pointsEarned = points;

            if (pointsEarned > 0) {
                // pointsEarned is both the plural quantity and the format argument, so 1 selects
                // the singular form and 5 the plural form, each showing the number.
                mPointsView.setText(getResources().getQuantityString(R.plurals.points_earned_, pointsEarned, pointsEarned));
            } else {
                // INVISIBLE keeps the view's space in the layout, unlike GONE.
                mPointsView.setVisibility(View.INVISIBLE);
            }
        }catch(IllegalStateException e){
            DDLog.e(TAG,"IllegalStateException in onLoadFinished()",e);
        }

    }

    /**
     * There is nothing to release because the cursor is never kept in a field.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

}
