/*
 * Renders bookmark activity entries by overriding the three render methods of ActivityInfoView: a
 * single item, a group from one source listing several targets, and a group around one target.
 * Each render sets the title span and then shows either one bookmark button or a stack of target
 * rows with a "more" button. Tapping a bookmark control shows progress on that button, queues a
 * BookMarkerJob on the injected ApiJobManager and tracks a metric. The icons, texts, string
 * resources, footer and favorite check are protected hooks that a subclass can override. init runs
 * after the superclass constructor and relies on the child views already being in this view's
 * hierarchy.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Item;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.SpannableUtils;
import me.welretor.views.ButtonProgressBarView;

public class FavoriteActivityInfoView extends ActivityInfoView {

    protected TextView mUsernameView;
    protected TextView mSubtitleView;
    protected TextView mTimestampView;
    protected LinearLayout mTargetItemsLayout;
    protected Button mMoreButton;
    protected LinearLayout mBookmarkButton;
    protected ButtonProgressBarView mBookmarkIcon;
    protected TextView mBookmarkText;
    protected int mDarkGrayColor;
    /**
     * Set by the application's injector in init; it is null until then.
     */
    @Inject
    ApiJobManager mApiJobManager;

    public FavoriteActivityInfoView(Context context) {
        super(context);
        init();
    }

    public FavoriteActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Opens the expanded screen for the whole group with the favorite list-item layout. The "more"
     * button calls this.
     */
    public void launchExpandedView(ActivityFeedGroup activityFeedItem) {
        Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedItem, R.layout.favorite_activity_list_item);
        mContext.startActivity(intent);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.favorite_activity_info;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem) {
        loadThumbnailImage(feedItem);
        mActivityItemTitleTextView.setText(createSourceText(feedItem));
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        showBookmarkButton(feedItem);
        mTargetItemsLayout.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.VISIBLE);
    }


    @Override
    protected void renderSourceGroup(ActivityFeedGroup activityGroup) {
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        ActivityFeedItem feedItem = activities.get(0);
        loadThumbnailImage(feedItem);
        SpannableString bookmarkedSpannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, getSourceGroupStringResource(), feedItem.getSource(), activities.size());
        mActivityItemTitleTextView.setText(bookmarkedSpannable);
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        addTargetLayouts(activityGroup);
        mBookmarkButton.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.VISIBLE);
    }


    @Override
    protected void renderTargetGroup(ActivityFeedGroup activityGroup) {
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        ActivityFeedItem feedItem = activities.get(0);
        loadThumbnailImage(feedItem.getTarget().getImageUrl());
        SpannableString favoriteSpannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, getTargetGroupStringResource(), activities, feedItem.getTarget());
        SpannableString blurbSpan = SpannableUtils.createBlackSpannableString(getContext().getString(R.string.popular_now_), false);
        SpannableString footerSpan = createTargetFooterSpan(activityGroup);
        String imageUrl = feedItem.getTarget().getImageUrl();
        mThumbnailImage.setGenericData(imageUrl, feedItem.getTarget().getName());
        mActivityItemTitleTextView.setText(TextUtils.concat(blurbSpan, " ", favoriteSpannable, " ", footerSpan));
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTargetItemsLayout.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
        showBookmarkButton(feedItem);
        mThumbnailImage.setVisibility(View.VISIBLE);
    }

    private void init() {
        // Injection must run before any click handler uses mApiJobManager.
        WelreTorApplication.getInstance().inject(this);
        mTargetItemsLayout = (LinearLayout) this.findViewById(R.id.activity_info_target_layout);
        mMoreButton = (Button) this.findViewById(R.id.activity_more_button);
        mBookmarkButton = (LinearLayout) this.findViewById(R.id.favorite_bookmark_button);
        // The icon and text are looked up inside the button, not the whole view, so a matching id
        // elsewhere in the layout is not picked up.
        mBookmarkIcon = (ButtonProgressBarView) mBookmarkButton.findViewById(R.id.favorite_bookmark_icon);
        mBookmarkText = (TextView) mBookmarkButton.findViewById(R.id.favorite_bookmark_text);
        mUsernameView = (TextView) this.findViewById(R.id.activity_info_user_name_Txt);
        mSubtitleView = (TextView) this.findViewById(R.id.activity_info_subtitle);
        mTimestampView = (TextView) this.findViewById(R.id.activity_info_timestamp);
        mDarkGrayColor = mContext.getResources().getColor(R.color.grey_color);
    }


    /**
     * The bookmark state is read from the user-context cache when this renders. Clicking only
     * shows progress and queues the job; this method does not re-run, so the button changes only
     * when the view is rendered again.
     */
    protected void showBookmarkButton(ActivityFeedItem feedItem) {
        mBookmarkButton.setVisibility(View.VISIBLE);
        mTargetItemsLayout.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);

        // Bookmarked: a white remove icon on a primary-color background with white text, and the
        // click removes the bookmark. Not bookmarked: a gray add icon on the call-to-action
        // gradient with black text, and the click adds it.
        if (UserContextCacheImpl.getInstance().isFavorite(feedItem)) {
            mBookmarkIcon.createImageViewButton(getRemoveButtonActivityIcon(), null);
            mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListDrawable(mPressedColor, mPrimaryColor));
            mBookmarkIcon.showButton();
            mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.white));
            mBookmarkText.setText(getRemoveButtonText());
            mBookmarkButton.setOnClickListener(new TargetRemoveButtonClickListener(feedItem, mBookmarkIcon));
        } else {
            mBookmarkIcon.createImageViewButton(getAddButtonActivityIcon(), null);
            mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor, mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
            mBookmarkIcon.showButton();
            mBookmarkText.setText(getAddButtonText());
            mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.black));
            mBookmarkButton.setOnClickListener(new TargetAddButtonClickListener(feedItem, mBookmarkIcon));
        }
    }


    protected CharSequence createSourceText(ActivityFeedItem feedItem) {
        return SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.bookmarked_item, feedItem.getSource(), feedItem.getTarget());
    }

    protected int getAddButtonActivityIcon() {
        return R.drawable.bookmark_gray;
    }

    protected int getRemoveButtonActivityIcon() {
        return R.drawable.bookmark_white;
    }

    protected String getAddButtonText() {
        return mContext.getString(R.string.add_to_bookmarks);
    }

    protected String getRemoveButtonText() {
        return mContext.getString(R.string.remove_bookmark);
    }

    protected int getSourceGroupStringResource() {
        return R.string.bookmarked_items;
    }

    protected int getTargetGroupStringResource() {
        return R.string.users_bookmarked_items;
    }

    /**
     * Default footer is empty; subclasses override it to add trailing text to the target-group
     * title.
     */
    protected SpannableString createTargetFooterSpan(ActivityFeedGroup activityGroup) {
        return SpannableUtils.createBlackSpannableString("");
    }

    /**
     * Builds one row per target, showing two when collapsed and all of them when expanded with
     * more than two. For example, 5 activities collapsed give rows 0 and 1 plus a button reading
     * "and 3 more"; the same 5 expanded give 5 rows and no button.
     */
    private void addTargetLayouts(ActivityFeedGroup activityGroup) {
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Clearing first keeps rows from an earlier bind from piling up when this view is reused.
        mTargetItemsLayout.removeAllViews();
        mTargetItemsLayout.setVisibility(View.VISIBLE);
        int limit = 2;
        if (mExpanded && activities.size() > 2) {
            limit = activities.size();
        }
        for (int i = 0; i < limit; i++) {
            final ActivityFeedItem activity = activities.get(i);
            ViewGroup targetLayout = (ViewGroup) inflater.inflate(R.layout.favorite_activity_info_target_item, null);
            ButtonProgressBarView favoriteIcon = ((ButtonProgressBarView) targetLayout.findViewById(R.id.activity_favorite_icon));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) favoriteIcon.getLayoutParams();
            // The first row gets the top background and a margin on every side. The last row gets
            // the bottom background and the rest get the middle one, both with no top margin so
            // the rows stack without a gap. With limit 2, row 0 is the top row and row 1 is the
            // bottom row.
            if (i == 0) {
                //  Top target row
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_top_background);
                layoutParams.setMargins(mOneDpInPx, mOneDpInPx, mOneDpInPx, mOneDpInPx);
            } else if (i == (limit - 1)) {
                //  Bottom target row
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_bottom_background);
                layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);
            } else {
                //  Middle target row
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_middle_background);
                layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);
            }

            favoriteIcon.setLayoutParams(layoutParams);
            ImageView targetImage = (ImageView) targetLayout.findViewById(R.id.activity_info_target_image);
            String imageUrl = activity.getTarget().getImageUrl();
            try {
                Picasso.with(mContext).load(imageUrl)
                        .error(R.drawable.no_user_image)
                        .placeholder(R.drawable.no_user_image)
                        .fit()
                        .centerInside()
                        .into(targetImage);
            } catch (IllegalArgumentException e) {
                DDLog.e("Image URL is null", e);
            }
            TextView targetName = (TextView) targetLayout.findViewById(R.id.activity_info_target_name);
            targetName.setText(activity.getTarget().getName());
            targetName.setTextColor(mLinkTextColor);
            targetName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // A target whose data type is "item" (ignoring case) opens item details. Any
                    // other type opens a profile, and the activity id is passed along.
                    if (activity.getTarget().getDataType().equalsIgnoreCase("item")) {
                        intent = ItemDetailsFragmentActivity.createItemDetailsIntent(activity.getTarget().getId(), mContext);
                    } else {
                        intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(activity.getTarget().getId(), mContext, activity.getActivityId());
                    }
                    mContext.startActivity(intent);
                }
            });

            // true means the target is already bookmarked, so the row offers remove on a
            // primary-color background. Otherwise it offers add on the call-to-action background.
            if (!targetButtonEnabled(activity)) {
                favoriteIcon.createImageViewButton(getAddButtonActivityIcon(), new TargetAddButtonClickListener(activity, favoriteIcon));
                favoriteIcon.setBackgroundResource(R.drawable.feed_call_to_action_background);
            } else {
                favoriteIcon.createImageViewButton(getRemoveButtonActivityIcon(), new TargetRemoveButtonClickListener(activity, favoriteIcon));
                favoriteIcon.setBackgroundColor(mPrimaryColor);
            }

            mTargetItemsLayout.addView(targetLayout);
        }
        // The count always subtracts 2, whatever limit was used. The button shows only in the
        // collapsed state, where exactly two rows were drawn.
        int remainingItems = activities.size() - 2;
        if (remainingItems > 0 && !mExpanded) {
            mMoreButton.setVisibility(View.VISIBLE);
            mMoreButton.setText(mContext.getString(R.string._and_x_more, remainingItems));
            mMoreButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor, mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
            mMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchExpandedView(activityGroup);
                }
            });
        } else {
            mMoreButton.setVisibility(View.GONE);
        }
    }

    protected boolean targetButtonEnabled(ActivityFeedItem activity) {
        return UserContextCacheImpl.getInstance().isFavorite(activity);
    }

    /**
     * Add and remove both queue a BookMarkerJob built from the target id alone; only the tracked
     * ToggledTo value differs between them.
     */
    protected void handleAddTargetItem(ActivityFeedItem activityFeedItem) {
        String itemId = activityFeedItem.getTarget().getId();
        mApiJobManager.addJobInBackground(new BookMarkerJob(itemId));
        trackBookmarkAction(itemId, true);
    }


    protected void handleRemoveTargetItem(ActivityFeedItem activityFeedItem) {
        String itemId = activityFeedItem.getTarget().getId();
        mApiJobManager.addJobInBackground(new BookMarkerJob(itemId));
        trackBookmarkAction(itemId, false);
    }

    /**
     * Records an "action" metric for bookmarkButton with the item id; ToggledTo is "on" when
     * adding and "off" when removing.
     */
    private void trackBookmarkAction(String itemId, Boolean isAdding) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("bookmarkButton")
                .addMetadata("View", "statusUpdate")
                .addMetadata("ItemId", itemId)
                .addMetadata("Type", "item")
                .addMetadata("ToggledTo", isAdding ? "on" : "off")
                .track();
    }

    /**
     * Bound to one feed item and one button. On click it switches that button to progress, then
     * calls the overridable add handler.
     */
    class TargetAddButtonClickListener implements View.OnClickListener {

        private ActivityFeedItem mActivityFeedItem;
        private ButtonProgressBarView mProgressButton;

        public TargetAddButtonClickListener(ActivityFeedItem activityFeedItem, ButtonProgressBarView progressButton) {
            mActivityFeedItem = activityFeedItem;
            mProgressButton = progressButton;
        }

        @Override
        public void onClick(View v) {
            mProgressButton.showProgress();
            handleAddTargetItem(mActivityFeedItem);
        }
    }

    /**
     * Mirror of the add listener; on click it shows progress on its button and calls the
     * overridable remove handler.
     */
    class TargetRemoveButtonClickListener implements View.OnClickListener {

        private ActivityFeedItem mActivityFeedItem;
        private ButtonProgressBarView mProgressButton;

        public TargetRemoveButtonClickListener(ActivityFeedItem activityFeedItem, ButtonProgressBarView progressButton) {
            mActivityFeedItem = activityFeedItem;
            mProgressButton = progressButton;
        }

        @Override
        public void onClick(View v) {
            mProgressButton.showProgress();
            handleRemoveTargetItem(mActivityFeedItem);
        }
    }

    interface FavoriteCompleteCallback {
        public void onSuccess(Item item);
    }
}
