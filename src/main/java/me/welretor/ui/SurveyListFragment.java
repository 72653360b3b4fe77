/*
 * Lists surveys in two sections, incomplete and completed, and opens the matching screen when an
 * unfinished survey is tapped. The optional item id from the arguments decides both the query
 * (surveys for that item, or all surveys) and which intent overloads carry it onward. Rows are
 * read into Survey objects both when binding views and on selection. The loader's sort order keeps
 * rows with the same completion value together, so the sectioned adapter, which groups on column
 * 2, sees each section as one run. Completed rows are greyed and consume touches, so only open
 * surveys react.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class SurveyListFragment extends AbstractListView {

    public static final String ITEM_ID = "itemId";

    public static SurveyListFragment createFragment() {
        // A null id counts as blank wherever it is checked, so this variant lists every survey.
        return createFragment(null);
    }

    public static SurveyListFragment createFragment(final String itemId) {

        SurveyListFragment fragment = new SurveyListFragment();

        Bundle bundle = new Bundle();
        // Bundle accepts a null string, and getString later returns null for it.
        bundle.putString(ITEM_ID, itemId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private class SectionedCursorAdapter extends CustomCursorAdapter {
        public SectionedCursorAdapter(Context context, Cursor c,
                                      int headerLayout, int groupColumn) {
            super(context, c, headerLayout, groupColumn);
        }

        @Override
        public String getGroupCustomFormat(Object obj) {
            // The group column value arrives as a String; only "1" maps to the completed header,
            // and any other value maps to the incomplete header.
            String isComplete = (String)obj;
            return isComplete.equals("1") ? getString(R.string.completed_surveys) : getString(R.string.incomplete_surveys);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        triggerDataSync();
    }

    @Override
    public String getViewTrackerConstant() {
        return "surveys";
    }

    @Override
    protected boolean isSearch() { return false; }

    @Override
    protected void getIntentArgs() {}

    @Override
    protected int getLoaderIdentifier() { return 0; }

    @Override
    protected void onItemSelection(final AbsListView l, final View v, int position, final long id) {
        int actualPosition = 0;
        if (getAbstractAdapter() instanceof CustomCursorAdapter) {
            // With sections on, list positions include header rows, so the position is converted
            // to a cursor row before the survey is read.
            actualPosition = ((CustomCursorAdapter) getAbstractAdapter())
                    .getPositionInAdaptor(position);
        }

        final Cursor cursor = getAbstractAdapter().getCursor();
        cursor.moveToPosition(actualPosition);

        Survey survey = new Survey(cursor);

        // Completed surveys open nothing; their rows also consume touches in getViewImpl.
        if(!survey.isCompletedByCurrentUser()){

            Intent intent;

            final String itemId = getArguments().getString(ITEM_ID);

            // With no item id, the shorter overloads are used and no item context is passed along.
            if(StringUtils.isNotBlank(itemId)){

                // A survey that is already started resumes in the pager; otherwise the start
                // screen is shown first.
                if (survey.isStarted()) {
                    intent = SurveyPagerFragmentActivity.createIntent(getActivity(),
                            survey, itemId, null);
                } else {
                    intent = StartSurveyFragmentActivity.createIntent(getActivity(),
                            survey, itemId, null);
                }

            } else {

                if (survey.isStarted()) {
                    intent = SurveyPagerFragmentActivity.createIntent(getActivity(),
                            survey);
                } else {
                    intent = StartSurveyFragmentActivity.createIntent(getActivity(),
                            survey);
                }

            }

            startActivity(intent);

        }

    }

    @Override
    protected void goSearch() {}

    @Override
    protected void triggerDataSync() {}

    @Override
    public boolean isSectionEnabled() { return true; }

    @Override
    protected int getGroupColumn() {
        return 2; // column 2 (complete)
    }

    @Override
    protected CustomCursorAdapter createCursorAdapter() {
        return new SectionedCursorAdapter(getActivity(), this.getCursor(), getHeaderLayout(), getGroupColumn());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFlockActionBarTitle(getString(R.string.surveys));
    }

    @Override // from Adapter
    protected void getViewImpl(View view, Context context, Cursor cursor) {

        Survey survey = new Survey(cursor);

        TextView surveyNameView = (TextView) view.findViewById(R.id.survey_name);
        surveyNameView.setText(survey.getName());

        TextView surveyDescriptionView = (TextView) view.findViewById(R.id.survey_description);
        // Only a null or empty description is hidden, so a whitespace-only description stays
        // visible, unlike the isBlank check on the finished screen.
        if ( StringUtils.isEmpty(survey.getDescription()) ) {
            surveyDescriptionView.setVisibility(View.GONE);
        } else {
            surveyDescriptionView.setVisibility(View.VISIBLE);
            surveyDescriptionView.setText(survey.getDescription());
        }

        // Row views are recycled, so each branch resets icon visibility, text colors and the touch
        // listener; leaving any of these out would carry over a previous row's state.
        if(!survey.isCompletedByCurrentUser()) {

            ImageView startedIcon = (ImageView) view.findViewById(R.id.survey_complete_icon);
            startedIcon.setVisibility(View.VISIBLE);

            // The tint is computed for each bound row from the stored primary color, with the
            // action bar color resource also passed in.
            int color =
                    UIUtils.getCustomColor(StateManager.getPrimaryColor(getActivity()),
                            R.color.action_bar_background, getActivity());

            if(survey.isStarted()) {

                Drawable drawable = UIUtils
                        .colorImageDrawables(R.drawable.ic_started, getActivity(),
                                color);
                startedIcon.setImageDrawable(drawable);
            } else {

                Drawable drawable = UIUtils
                        .colorImageDrawables(R.drawable.ic_not_started, getActivity(),
                                color);
                startedIcon.setImageDrawable(drawable);

            }

            surveyNameView.setTextColor(getResources().getColor(android.R.color.black));
            surveyDescriptionView.setTextColor(getResources().getColor(android.R.color.black));

            // Returning false leaves the touch to the list, so the tap reaches onItemSelection.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(final View v, MotionEvent event) {
                    return false;
                }
            });


        } else {

            ImageView startedIcon = (ImageView) view.findViewById(R.id.survey_complete_icon);
            startedIcon.setVisibility(View.GONE);

            surveyNameView.setTextColor(getResources().getColor(R.color.grey_color));
            surveyDescriptionView.setTextColor(getResources().getColor(R.color.gray_text_color));

            // Returning true consumes every touch on the row, so the list does not treat it as a
            // click.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(final View v, MotionEvent event) {
                    return true;
                }
            });

        }

    }

    @Override // from Adapter
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return (getActivity().getLayoutInflater().inflate(R.layout.survey_list_item, parent, false));
    }

    @Override
    protected String getEmptyViewText() {
        return getString(R.string.no_surveys_have_been_created_yet_);
    }

    @Override
    protected int getHeaderLayout() {
        return 0;
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {

        Uri uri;

        final String itemId = getArguments().getString(ITEM_ID);

        if(StringUtils.isNotBlank(itemId)) {
            // An item id limits the query to surveys linked to that item.
            uri = SurveyTable.buildSurveysForItemIdUri(itemId);
        } else {
            uri = SurveyTable.CONTENT_URI;
        }

        // complete ASC puts incomplete surveys first and keeps each completion value contiguous,
        // which the grouping on column 2 depends on. Within a section, started surveys come first,
        // then names in locale order through SQLite's LOCALIZED collation.
        return new CursorLoader(getActivity(), uri, UtilCursor.ISurveysQuery.PROJECTION, null, null,  "survey_reference.complete ASC, survey_reference.started DESC, surveys.name COLLATE LOCALIZED");
    }

    @Override
    protected boolean isRefreshButtonVisible() {
        return false;
    }

}
