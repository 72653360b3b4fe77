/*
 * Base feed card that is specialised by overriding getLayoutResourceId and the render hooks. The
 * constructor inflates that layout and looks up the title and thumbnail views; these may be
 * missing from another layout and are null-checked before use. Colours and a 1 dp pixel size are
 * read once from UIUtils for use by extending classes. setInfo stores the expanded flag and
 * tracker constant before dispatching, so the render methods see them. A tap goes through
 * onActivityItemClicked, which starts an activity for the target.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityGroupType;
import me.welretor.model.activityfeed.ActivityTarget;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

/**
 * A card of the activity feed showing one activity group. The card inflates its layout
 * (getLayoutResourceId) into itself; setInfo hands a single activity to renderSingleItem, a group
 * of one person's activities to renderSourceGroup and a group of activities on one target to
 * renderTargetGroup. This base card shows who did what to what; a tap opens the target.
 */
public class ActivityInfoView extends LinearLayout implements ActivityInfoClickListener {

    protected Context mContext;
    /**
     * Passed on to CircularPersonView with the source's data; CheckinInfoView also sends it as the
     * "View" metadata of like metrics. It is replaced on every setInfo.
     */
    protected String mViewTrackerConstant;
    /**
     * Set only by the three-argument setInfo; the two-argument form keeps whatever value the view
     * already had.
     */
    protected boolean mExpanded = false;
    protected TextView mActivityItemTitleTextView;
    protected CircularPersonView mThumbnailImage;
    protected int mPrimaryColor;
    protected int mPressedColor;
    protected int mLinkTextColor;
    protected int mOneDpInPx;

    public ActivityInfoView(Context context) {
        this(context, null);
    }

    public ActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(VERTICAL);
        mPrimaryColor = UIUtils.getPrimaryColor(context);
        mPressedColor = UIUtils.getMediumOpacityPrimaryColor(context);
        // The link colour starts out equal to the primary colour.
        mLinkTextColor = mPrimaryColor;
        mOneDpInPx = UIUtils.convertDPtoPX(1, context);
        // getLayoutResourceId is overridable and is called from this constructor, so an override
        // runs before its own class's constructor body and must not rely on that class's fields.
        LayoutInflater.from(context).inflate(getLayoutResourceId(), this, true);
        mActivityItemTitleTextView = (TextView) findViewById(R.id.activity_info_title);
        // Either lookup returns null if the inflated layout lacks the id, which is why the render
        // and thumbnail methods check for null.
        mThumbnailImage = (CircularPersonView) findViewById(R.id.activity_info_thumbnail);
    }

    protected int getLayoutResourceId() {
        return R.layout.activity_info_view;
    }

    public void setInfo(ActivityFeedGroup activityGroup, boolean expanded, String viewTrackerConstant) {
        // The flag is stored before dispatching, so the render methods called from the other
        // overload already see it.
        mExpanded = expanded;
        setInfo(activityGroup, viewTrackerConstant);
    }

    public void setInfo(ActivityFeedGroup activityGroup, String viewTrackerConstant) {
        mViewTrackerConstant = viewTrackerConstant;
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        // A group without activities returns early and leaves the card showing whatever it showed
        // before.
        if (activities == null || activities.isEmpty()) {
            return;
        }
        // TARGET wins over size, so a one-activity target group still goes to renderTargetGroup.
        // For any other type, one activity renders as a single item and more than one as a source
        // group.
        if (activityGroup.getType() == ActivityGroupType.TARGET) {
            renderTargetGroup(activityGroup);
        } else if (activities.size() > 1) {
            renderSourceGroup(activityGroup);
        } else {
            renderSingleItem(activities.get(0));
        }
    }

    protected void renderSingleItem(ActivityFeedItem feedItem) {
        loadThumbnailImage(feedItem);
        if (mActivityItemTitleTextView != null) {
            User source = feedItem.getSource();
            ActivityTarget target = feedItem.getTarget();
            StringBuilder text = new StringBuilder();
            if (source != null) {
                // The text is built only from the parts that are present. For example, with no
                // source, verb "liked" and target "Keynote", the builder holds " liked Keynote"
                // and trim yields "liked Keynote".
                text.append(source.createFullUserNameString());
            }
            if (feedItem.getVerb() != null) {
                text.append(' ').append(feedItem.getVerb());
            }
            if (target != null && target.getName() != null) {
                text.append(' ').append(target.getName());
            }
            mActivityItemTitleTextView.setText(text.toString().trim());
        }
    }

    protected void renderSourceGroup(ActivityFeedGroup activityGroup) {
        // Both group hooks show only the first activity here; they are protected so a card can
        // render the whole group instead.
        renderSingleItem(activityGroup.getActivities().get(0));
    }

    protected void renderTargetGroup(ActivityFeedGroup activityGroup) {
        renderSingleItem(activityGroup.getActivities().get(0));
    }

    /**
     * Shows the person who did the activity.
     */
    protected void loadThumbnailImage(ActivityFeedItem feedItem) {
        if (mThumbnailImage != null) {
            mThumbnailImage.setUserData(feedItem.getSource(), CircularPersonView.TYPE_ATTENDEE, mViewTrackerConstant);
        }
    }

    protected void loadThumbnailImage(String imageUrl) {
        if (mThumbnailImage != null) {
            // The second overload takes a plain image URL and attaches no person.
            mThumbnailImage.setGenericData(imageUrl, null);
        }
    }

    /**
     * Opens what the group's first activity was about: an item's details or a person's profile.
     */
    @Override
    public void onActivityItemClicked(ActivityFeedGroup activityFeedGroup) {
        List<ActivityFeedItem> activities = activityFeedGroup.getActivities();
        // Nothing opens unless the first activity has a target.
        if (activities == null || activities.isEmpty() || activities.get(0).getTarget() == null) {
            return;
        }
        ActivityFeedItem activity = activities.get(0);
        ActivityTarget target = activity.getTarget();
        Intent intent;
        // Matches the type "item" case-insensitively. Any other data type, including null, is
        // treated as a person and opens a profile with the activity id.
        if ("item".equalsIgnoreCase(target.getDataType())) {
            intent = ItemDetailsFragmentActivity.createItemDetailsIntent(target.getId(), mContext);
        } else {
            intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(target.getId(), mContext, activity.getActivityId());
        }
        mContext.startActivity(intent);
    }
}
