package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.FollowerJob;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;

/**
 * Feed card of people following people: the bookmark card's layout and rules, with follow and
 * unfollow in place of bookmarking.
 */
public class FollowingActivityInfoView extends FavoriteActivityInfoView {

    public FollowingActivityInfoView(Context context) {
        super(context);
    }

    public FollowingActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void launchExpandedView(ActivityFeedGroup activityFeedItem) {
        Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedItem, R.layout.following_activity_list_item);
        mContext.startActivity(intent);
    }

    @Override
    protected CharSequence createSourceText(ActivityFeedItem feedItem) {
        return SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.followed_user, feedItem.getSource(), feedItem.getTarget());
    }

    @Override
    protected int getAddButtonActivityIcon() {
        return R.drawable.ic_follow;
    }

    @Override
    protected int getRemoveButtonActivityIcon() {
        return R.drawable.ic_following;
    }

    @Override
    protected String getAddButtonText() {
        return mContext.getString(R.string.menu_menu_follow);
    }

    @Override
    protected String getRemoveButtonText() {
        return mContext.getString(R.string.following);
    }

    @Override
    protected int getSourceGroupStringResource() {
        return R.string.followed_users;
    }

    @Override
    protected int getTargetGroupStringResource() {
        return R.string.users_followed_user;
    }

    /**
     * The bookmark card's button, showing whether the user follows the target.
     */
    @Override
    protected void showBookmarkButton(ActivityFeedItem feedItem) {
        mBookmarkButton.setVisibility(VISIBLE);
        mTargetItemsLayout.setVisibility(GONE);
        mMoreButton.setVisibility(GONE);
        if (targetButtonEnabled(feedItem)) {
            mBookmarkIcon.createImageViewButton(getRemoveButtonActivityIcon(), null);
            mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListDrawable(mPressedColor, mPrimaryColor));
            mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.white));
            mBookmarkText.setText(getRemoveButtonText());
            mBookmarkButton.setOnClickListener(new TargetRemoveButtonClickListener(feedItem, mBookmarkIcon));
        } else {
            mBookmarkIcon.createImageViewButton(getAddButtonActivityIcon(), null);
            mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor,
                    mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
            mBookmarkText.setText(getAddButtonText());
            mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.black));
            mBookmarkButton.setOnClickListener(new TargetAddButtonClickListener(feedItem, mBookmarkIcon));
        }
        mBookmarkIcon.showButton();
    }

    @Override
    protected boolean targetButtonEnabled(ActivityFeedItem activity) {
        return UserContextCacheImpl.getInstance().isFollowing(activity.getTarget().getId());
    }

    @Override
    protected void handleAddTargetItem(ActivityFeedItem activityFeedItem) {
        toggleFollow(activityFeedItem, true);
    }

    @Override
    protected void handleRemoveTargetItem(ActivityFeedItem activityFeedItem) {
        toggleFollow(activityFeedItem, false);
    }

    private void toggleFollow(ActivityFeedItem activityFeedItem, boolean follow) {
        String userId = activityFeedItem.getTarget().getId();
        // The same job follows or unfollows, from the user's current state.
        mApiJobManager.addJobInBackground(new FollowerJob(userId));
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("followButton")
                .addMetadata("View", "statusUpdate")
                .addMetadata("UserId", userId)
                .addMetadata("ToggledTo", follow ? "on" : "off")
                .track();
    }
}
