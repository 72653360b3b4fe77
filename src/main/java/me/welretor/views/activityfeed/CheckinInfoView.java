/*
 * A check-in card built on ActivityInfoView. It swaps in its own layout, gets its job manager
 * injected, and does all its rendering in renderSingleItem: it fills the header, shows or hides
 * the counts line, and wires the like and comment buttons. The item rendered last is kept, so card
 * taps and the comment button open comments for it. A like tap queues a background job, flips the
 * button at once from the cached liked state, posts ActivityGroupModifiedEvent on the default
 * EventBus, and records a metric.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import javax.inject.Inject;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.CheckinLikerJob;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;

/**
 * Feed card of a check-in: its header (author, note, photo, likers), its likes and comments count,
 * and buttons to like it and to comment on it. A tap opens its comments.
 */
public class CheckinInfoView extends ActivityInfoView {

    /**
     * Filled by the application's injector in the constructor, so it stays null until that call
     * returns.
     */
    @Inject
    ApiJobManager mApiJobManager;

    private CheckinInfoHeaderView mHeaderView;
    private TextView mLikesAndCommentsText;
    private TextView mLikeButton;
    private TextView mCommentButton;
    private ActivityFeedItem mActivityFeedItem;

    public CheckinInfoView(Context context) {
        this(context, null);
    }

    public CheckinInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection runs after super, which has already inflated this class's layout, so the
        // lookups below find its views.
        WelreTorApplication.getInstance().inject(this);
        mHeaderView = (CheckinInfoHeaderView) findViewById(R.id.checkin_info_header);
        mLikesAndCommentsText = (TextView) findViewById(R.id.checkin_likes_and_comments_text);
        mLikeButton = (TextView) findViewById(R.id.checkin_like_button);
        mCommentButton = (TextView) findViewById(R.id.checkin_comment_button);
    }

    @Override
    protected int getLayoutResourceId() {
        // Called from the superclass constructor, before this class's constructor body runs; it
        // returns only a constant and so needs no fields.
        return R.layout.checkin_info_view;
    }

    @Override
    protected void renderSingleItem(final ActivityFeedItem feedItem) {
        // Stored so that openComments, reached from the card tap and the comment button, uses the
        // item rendered last.
        mActivityFeedItem = feedItem;
        mHeaderView.setInfo(feedItem, mExpanded, mViewTrackerConstant);

        if (feedItem.isLikesAndCommentPanelVisible()) {
            mLikesAndCommentsText.setVisibility(VISIBLE);
            mLikesAndCommentsText.setText(feedItem.getLikesandCommentDisplayText());
        } else {
            mLikesAndCommentsText.setVisibility(GONE);
        }

        // The button's look comes from the user context cache, not from any field of the feed
        // item.
        updateLikeButton(UserContextCacheImpl.getInstance().isLiked(feedItem));
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is read from the cache before the job is queued, so the button
                // shows the toggled value at once. For example, an item cached as liked turns
                // grey, and its metric reports "off".
                boolean liked = !UserContextCacheImpl.getInstance().isLiked(feedItem);
                // The job sends the like (or its removal) and updates the cache.
                mApiJobManager.addJobInBackground(new CheckinLikerJob(feedItem));
                updateLikeButton(liked);
                // The event is keyed by the item's group id, not by its activity id.
                EventBus.getDefault().post(new ActivityGroupModifiedEvent(feedItem.getActivityGroupId()));
                MetricBuilder.create().setMetricType("action").setIdentifier("likeButton")
                        .addMetadata("ActivityId", feedItem.getActivityId())
                        .addMetadata("View", mViewTrackerConstant)
                        .addMetadata("ToggledTo", liked ? "on" : "off")
                        .track();
            }
        });
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening comments from this button shows the keyboard; a tap on the card opens
                // the same screen without it.
                openComments(true);
            }
        });
    }

    private void updateLikeButton(boolean liked) {
        // Liked uses the primary colour and the liked drawable; otherwise the button uses grey and
        // the like drawable. The icon and the text share the colour.
        int color = liked ? mPrimaryColor : getResources().getColor(R.color.grey_color);
        mLikeButton.setCompoundDrawablesWithIntrinsicBounds(
                UIUtils.colorImageDrawablesAndMutate(liked ? R.drawable.liked : R.drawable.like, mContext, color), null, null, null);
        mLikeButton.setTextColor(color);
    }

    private void openComments(boolean showKeyboard) {
        // Does nothing until the card has rendered an item.
        if (mActivityFeedItem != null) {
            mContext.startActivity(CheckinCommentsFragmentActivity.createIntent(mContext, mActivityFeedItem,
                    mActivityFeedItem.getActivityId(), mActivityFeedItem.getActivityGroupId(), showKeyboard));
        }
    }

    @Override
    public void onActivityItemClicked(ActivityFeedGroup activityFeedGroup) {
        // Ignores the group passed in and opens comments for the stored item.
        openComments(false);
    }
}
