/*
 * Feed card whose constructor looks up the question, choice row and thanks views once the
 * superclass constructor has run. renderSingleItem resets the card to its asking state, rebuilds
 * the five choice views on each render and tracks an impression. A tap tracks an action with the
 * chosen score and swaps the choices for the thanks text.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.views.activityfeed.ActivityInfoView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Feed card asking how satisfied the user is, from 1 to 5. The answer is sent as a metric tagged
 * with the card's SatisfactionId, and the card thanks the user.
 */
public class SatisfactionCardActivityInfoView extends ActivityInfoView {

    /**
     * Choices run from 1 to this value, and each is sent as the Rating metadata.
     */
    private static final int NUMBER_OF_CHOICES = 5;

    private TextView mQuestion;
    private LinearLayout mChoices;
    private TextView mThanks;

    public SatisfactionCardActivityInfoView(Context context) {
        this(context, null);
    }

    public SatisfactionCardActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mQuestion = (TextView) findViewById(R.id.satisfaction_question);
        mChoices = (LinearLayout) findViewById(R.id.satisfaction_choices);
        mThanks = (TextView) findViewById(R.id.satisfaction_thanks);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.satisfaction_card;
    }

    @Override
    protected void renderSingleItem(final ActivityFeedItem feedItem) {
        // The feed item's notes replace the default question when they are not blank.
        mQuestion.setText(StringUtils.isNotBlank(feedItem.getNotes()) ? feedItem.getNotes()
                : mContext.getString(R.string.satisfaction_question));
        mQuestion.setTextColor(mPrimaryColor);
        // Reset on every render, since an earlier answer leaves the thanks text showing.
        mThanks.setVisibility(GONE);
        mChoices.setVisibility(VISIBLE);
        // Cleared before adding, so rendering twice yields five choices, not ten.
        mChoices.removeAllViews();
        for (int i = 1; i <= NUMBER_OF_CHOICES; i++) {
            // A final copy per pass, so each listener keeps its own score.
            final int score = i;
            TextView choice = new TextView(mContext);
            choice.setText(String.valueOf(score));
            choice.setGravity(android.view.Gravity.CENTER);
            // 12 dp of vertical padding, converted with the superclass's pixels-per-dp value.
            choice.setPadding(0, 12 * mOneDpInPx, 0, 12 * mOneDpInPx);
            choice.setTextColor(mPrimaryColor);
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MetricBuilder.create().setMetricType("action")
                            .setIdentifier("satisfactionButton")
                            .addMetadata("SatisfactionId", feedItem.getActivityId())
                            .addMetadata("Rating", score)
                            .addMetadata("View", mViewTrackerConstant)
                            .track();
                    // The answered state lives only in the views; the next render shows the
                    // choices again.
                    mChoices.setVisibility(GONE);
                    mThanks.setVisibility(VISIBLE);
                }
            });
            // Width 0 with weight 1 splits the row into five equal columns.
            mChoices.addView(choice, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Tracked on every render, so rendering the same item twice counts two impressions.
        MetricBuilder.create().setMetricType("impression").setIdentifier("satisfaction")
                .addMetadata("SatisfactionId", feedItem.getActivityId()).track();
    }
}
