package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.model.Survey;
import me.welretor.model.SurveyQuestion;
import me.welretor.tasks.UpdateSurveyTask;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CustomViewPager;
import me.welretor.views.UnderlinePageIndicator;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Shows one page per survey question and opens on the first one not yet answered. Swiping is
 * disabled, so pages advance only through nextPage.
 */
public class SurveyPagerFragmentActivity extends BaseNavigationDrawerFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPagerCallbacks {

    public static final String SURVEY = "survey";

    public static final int SURVEY_QUESTIONS_LOADER = 0;

    public static final String ITEM_ID = "itemId";

    private String mItemId;

    private String mActivityId;

    private Survey mSurvey;

    private CustomViewPager mViewPager;

    private UnderlinePageIndicator mPagerIndicator;

    public static Intent createIntent(Context context, Survey survey) {

        Intent intent = new Intent(context, SurveyPagerFragmentActivity.class);

        intent.putExtra(SURVEY, survey);

        return intent;

    }

    public static Intent createIntent(Context context, Survey survey, String itemId, String activityId) {

        Intent intent = new Intent(context, SurveyPagerFragmentActivity.class);

        intent.putExtra(SURVEY, survey);
        intent.putExtra(ITEM_ID, itemId);
        // A null activityId is stored as is and passed on to every question fragment.
        intent.putExtra("activity_id", activityId);

        return intent;

    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        mSurvey = (Survey) getIntent().getSerializableExtra(SURVEY);
        mItemId = getIntent().getStringExtra(ITEM_ID);
        mActivityId = getIntent().getStringExtra("activity_id");

        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        mViewPager.setVisibility(View.VISIBLE);
        mViewPager.setSwipeEnabled(false);
        mPagerIndicator = (UnderlinePageIndicator) findViewById(R.id.pager_indicator);
        mPagerIndicator.setVisibility(View.VISIBLE);

        int brandColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(this),
                R.color.action_bar_background, this);
        mPagerIndicator.setBackgroundColor(brandColor);

        getSupportLoaderManager().restartLoader(SURVEY_QUESTIONS_LOADER, null, this);

    }

    /**
     * Closing the adapter closes its cursor and removes the question fragments, so getCount then
     * reports 0.
     */
    @Override
    public void hideViewPager() {
        if(mViewPager != null) {
            PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
            adapter.close();
            mViewPager.setVisibility(View.GONE);
            mViewPager.removeAllViews();
            mPagerIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri surveyQuestionsUri = SurveyQuestionsTable.buildQuestionsForSurveyUri(mSurvey.getId());

        return new CursorLoader(this, surveyQuestionsUri, UtilCursor.ISurveyQuestionsQuery.PROJECTION,
                null, null, "survey_display_order");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A new adapter is built on every load, and it takes the cursor and walks it to build its
        // fragments.
        PagerAdapter adapter =  new PagerAdapter(mViewPager, cursor);
        mViewPager.setAdapter(adapter);
        mPagerIndicator.setViewPager(mViewPager);
        mPagerIndicator.setOnPageChangeListener(adapter);

        cursor.moveToFirst();

        // skip forward to the first question not yet answered
        boolean completed;
        // Leaves the cursor on the first unanswered question. If every question is answered,
        // moveToNext fails and the cursor stays on the last row. On an empty cursor getString
        // throws.
        do {

            String surveyQuestionId = cursor.getString(4);

            completed = StateManager.isSurveyQuestionAnswered(surveyQuestionId, mItemId);

        } while (completed && cursor.moveToNext());

        int position = cursor.getPosition();

        mPagerIndicator.setCurrentItem(position);

        int length = cursor.getCount();

        // The position is zero-based, so the title becomes, for example, "Question 3 of 7" when
        // position is 2 and there are 7 questions.
        String flockActionBarTitle = getString(R.string.question_n_of_n,position + 1, length);

        setFlockActionBarTitle(flockActionBarTitle);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mSurvey != null) {
            MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("survey")
                .addMetadata("SurveyId", mSurvey.getId())
                .track();
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private SurveyPagerFragmentActivity mActivity = SurveyPagerFragmentActivity.this;

        private ViewPager mViewPager;

        private List<Fragment> mFragments;

        private Cursor mCursor;

        public PagerAdapter(ViewPager viewPager, Cursor c) {
            super(getSupportFragmentManager());

            mViewPager = viewPager;
            mCursor = c;
            mFragments = new ArrayList<Fragment>();

            createFragments();

            // This title is overwritten once onLoadFinished sets the real position.
            String prefix = getString(R.string.question) + "1" + " " + getString(R.string.of) + " ";

            String flockActionBarTitle = prefix + mCursor.getCount();

            setFlockActionBarTitle(flockActionBarTitle);
        }

        public void close() {
            if(mCursor != null) {
                mCursor.close();
                mCursor = null;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                for(Fragment fragment : mFragments) {
                    ft.remove(fragment);
                }
                ft.commit();
                mFragments.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {

            // Column 4 of the projection is read as the question id, the same column used in
            // onLoadFinished.
            mCursor.moveToPosition(position);

            String surveyQuestionId = mCursor.getString(4);

            boolean completed = StateManager.isSurveyQuestionAnswered(surveyQuestionId, mItemId);

            // Skips an already answered question by advancing again, which can complete the survey
            // when it is the last page.
            if(completed) {
                nextPage();
            }

            String prefix = getString(R.string.question) + " " + (position + 1) + " " + getString(R.string.of) + " ";

            String flockActionBarTitle = prefix + mCursor.getCount();

            setFlockActionBarTitle(flockActionBarTitle);

        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are built once up front, so the position must be below the cursor's row
            // count at construction time.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
        }

        private void createFragments() {

            if(mCursor.moveToFirst()) {

                while(!mCursor.isAfterLast()) {

                    Fragment fragment = createFragment(mCursor.getPosition());

                    mFragments.add(fragment);

                    mCursor.moveToNext();

                }

            }

        }

        private Fragment createFragment(int position) {

            mCursor.moveToPosition(position);

            SurveyQuestion surveyQuestion = new SurveyQuestion(mCursor);

            Fragment fragment = null;

            // Type 1 is free response and type 2 is multiple choice. Any other type leaves the
            // fragment null.
            switch(surveyQuestion.getType()) {

                case 1 :
                    if(StringUtils.isNotBlank(mItemId)){
                        fragment = FreeResponseSurveyQuestionFragment.createFragment(surveyQuestion,mItemId,mActivityId);
                    } else {
                        fragment = FreeResponseSurveyQuestionFragment.createFragment(surveyQuestion, mActivityId);
                    }
                    break;
                case 2 :
                    if(StringUtils.isNotBlank(mItemId)){
                        fragment = MultipleChoiceSurveyQuestionFragment.createFragment(surveyQuestion, mItemId, mActivityId);
                    } else {
                        fragment = MultipleChoiceSurveyQuestionFragment.createFragment(surveyQuestion, mActivityId);
                    }
                    break;
            }

            return fragment;

        }

    }

    public void nextPage() {

        // Past the last page the survey is completed on the server. The finished screen opens, and
        // this activity closes, only when the callback fires.
        int nextPosition = mViewPager.getCurrentItem() + 1;

        if(nextPosition < mViewPager.getAdapter().getCount()) {

            mViewPager.setCurrentItem(nextPosition, true);

        } else {

            // This marks the local copy completed before the update finishes, so the finished
            // screen receives it already completed.
            mSurvey.setCompletedByCurrentUser(true);

            UpdateSurveyTask.completeSurvey(mSurvey.getId(), mItemId, new UpdateSurveyTask.SurveyUpdatedCallback(){

                public void surveyUpdated() {
                    Intent intent = SurveyFinishedFragmentActivity.createIntent(SurveyPagerFragmentActivity.this,
                            mSurvey);
                    startActivity(intent);
                    SurveyPagerFragmentActivity.this.finish();
                }

            });

        }

    }

}
