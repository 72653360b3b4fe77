/*
 * Binds cursor rows of users into list items showing name, company, avatar and a follow toggle,
 * and opens a profile when a row is tapped while logged in. onCreate injects dependencies and
 * tints the follow and following icons once. getViewImpl reads each row into a User, hides the
 * toggle on the current user's own row, and attaches a click listener. That listener flips the
 * icon at once, then queues a background follow job and logs a metric. Subclasses supply the
 * avatar type, and the view tracker constant tags every metric this class sends.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.model.User;
import me.welretor.ui.channels.FollowRecommendationFragment;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

@SuppressLint("NewApi")
public abstract class BaseUserListFragment extends AbstractListView implements UtilCursor.IUserDetailsQuery {

    @Inject
    ApiJobManager mApiJobManager;

    private Context mContext;
    private Drawable mFollow;
    private Drawable mFollowing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept for later use by the icon tinting below, the own-row check in getViewImpl, the
        // login check and the profile intent.
        mContext = getActivity();

        // Fills mApiJobManager, which every follow click depends on to queue its FollowerJob.
        WelreTorApplication.getInstance().inject(this);

        super.onCreate(savedInstanceState);

        int primaryColor = UIUtils.getPrimaryColor(mContext);
        // Both icons are tinted once and shared by every row; showFollow and showUnFollow only
        // swap which one a row's button displays.
        mFollow = UIUtils.colorImageDrawablesAndMutate(R.drawable.ic_follow, mContext, primaryColor);
        mFollowing = UIUtils.colorImageDrawablesAndMutate(R.drawable.ic_following, mContext, primaryColor);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getAbsListView().setFastScrollEnabled(true);
    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.user_list_item, parent, false);
    }

    @Override
    protected int getGroupColumn() {
        // Cursor column index the base list uses to group rows under section headers.
        return 7;
    }

    @Override
    protected int getHeaderLayout() {
        return R.layout.list_section_separator;
    }

    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        TextView descTextView = (TextView) view.findViewById(R.id.user_list_item_description);
        User user = User.createUserFromCursor(cursor);
        String company = user.getCompany();

        // A blank company hides the description entirely instead of leaving an empty line under
        // the name.
        if (descTextView != null) {
            if (StringUtils.isNotBlank(company)) {
                descTextView.setVisibility(View.VISIBLE);
                descTextView.setText(company);
            } else {
                descTextView.setVisibility(View.GONE);
            }
        }

        TextView nameView = (TextView) view.findViewById(R.id.user_list_item_text);
        if (nameView != null) {
            nameView.setText(user.getName());
        }

        CircularPersonView profileImageView = (CircularPersonView) view.findViewById(R.id.user_list_item_profile_image);
        profileImageView.setUserData(user, getCircularPersonViewType(), getViewTrackerConstant());

        ImageButton followButton = (ImageButton) view.findViewById(R.id.user_list_item_follow_button);

        // The current user's own row gets no follow button; ids are compared case-insensitively
        // against the stored user id.
        if (!user.getId().equalsIgnoreCase(StateManager.getUserId(mContext))) {
            followButton.setVisibility(View.VISIBLE);
            // The icon reflects the cached follow state, not a fresh server answer.
            if (UserContextCacheImpl.getInstance().isFollowing(user.getUserId())) {
                showUnFollow(view);
            } else {
                showFollow(view);
            }
        } else {
            followButton.setVisibility(View.GONE);
        }

        // Set on every bind because list item views are reused, so the listener must capture this
        // row's User and view rather than an earlier one.
        followButton.setOnClickListener(new ConnectionButtonClickListner(user, view));

    }

    /**
     * Holds the user and row view captured at bind time so a click acts on the row that was shown.
     */
    class ConnectionButtonClickListner implements View.OnClickListener {
        private User user;
        private View listItemView;

        public ConnectionButtonClickListner(User user, View listItemView) {
            this.user = user;
            this.listItemView = listItemView;
        }

        @Override
        public void onClick(View v) {
            // True means the user is already followed, so this click unfollows: the row shows the
            // follow icon again and the metric records ToggledTo "off".
            boolean userAction = UserContextCacheImpl.getInstance().isFollowing(user.getUserId());

            // The icon changes before the background job runs, so the row responds immediately
            // instead of waiting for the network.
            connectUserAction(user, listItemView, userAction);

            // api call to toggle follow relation
            mApiJobManager.addJobInBackground(new FollowerJob(user.getUserId()));

            // track follow button click
            trackFollowUserAction(user.getUserId(), userAction);
        }
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {
        // Taps are ignored when nobody is logged in, so no profile screen opens.
        if (StateManager.isLoggedIn(mContext)) {
            startUserOnClickActivity(l, v, position, id);
        }
    }

    /**
     * Empty overrides: this list reads no intent arguments and does nothing on sync or search. Its
     * loader id is always 0.
     */
    @Override
    protected void getIntentArgs() {
    }

    @Override
    protected int getLoaderIdentifier() {
        return 0;
    }

    @Override
    protected void triggerDataSync() {
    }

    @Override
    protected void goSearch() {
    }

    private void showFollow(View listItem) {
        // Skipped when the fragment is detached, since a late call would otherwise touch a row
        // whose fragment is gone.
        if (listItem != null && isAdded()) {
            ImageButton imageButton = (ImageButton) listItem.findViewById(R.id.user_list_item_follow_button);
            imageButton.setVisibility(View.VISIBLE);
            // The progress indicator is hidden whenever the button is shown, so the two never
            // appear together.
            listItem.findViewById(R.id.user_list_item_follow_button_progress).setVisibility(View.GONE);
            imageButton.setImageDrawable(mFollow);
        }
    }

    private void showUnFollow(View listItem) {
        if (listItem != null && isAdded()) {
            ImageButton imageButton = (ImageButton) listItem.findViewById(R.id.user_list_item_follow_button);
            imageButton.setVisibility(View.VISIBLE);
            listItem.findViewById(R.id.user_list_item_follow_button_progress).setVisibility(View.GONE);
            imageButton.setImageDrawable(mFollowing);
        }
    }

    private void startUserOnClickActivity(AbsListView l, View v, int position, long id) {
        // The adapter's item at this position is a Cursor, and its column 1 supplies the user id
        // passed to the profile screen.
        String userId = ((Cursor) getAbstractAdapter().getItem(position)).getString(1);

        trackUserProfileAction(userId);

        Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mContext);
        startActivity(intent);
    }

    private void connectUserAction(User user, View listItemView, boolean userAction) {
        // A follow that is being removed only resets the icon; a new follow also sets up follow
        // recommendations for that user.
        if (userAction) {
            showFollow(listItemView);
        } else {
            showUnFollow(listItemView);
            FollowRecommendationFragment.setupFollowRecommendationFragment(user.getUserId(), getActivity());
        }
    }

    private void trackFollowUserAction(String userId, boolean userAction) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("followButton")
                .addMetadata("UserId", userId)
                .addMetadata("ToggledTo", userAction ? "off" : "on")
                .addMetadata("View", getViewTrackerConstant())
                .track();
    }

    private void trackUserProfileAction(String userId) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("profileButton")
                .addMetadata("View", getViewTrackerConstant())
                .addMetadata("UserId", userId)
                .track();
    }

    /**
     * Avatar style for each row's CircularPersonView, limited to CircularPersonView.userType
     * values.
     */
    @CircularPersonView.userType
    public abstract int getCircularPersonViewType();
}
