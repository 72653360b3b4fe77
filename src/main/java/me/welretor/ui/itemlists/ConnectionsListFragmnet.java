/*
 * Lists the users who follow, or are followed by, a user whose content URI comes from the fragment
 * arguments under "ARGS". getIntentArgs parses that URI, getLoaderIdentifier picks a loader id
 * from it and sets the matching flag, and that flag later chooses the tracker constant and the
 * metric keys. After the first load finishes, one view metric is sent with the row count and
 * per-row data. An event bus subscription refreshes the empty view whenever a data sync completes.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.UserTable;
import me.welretor.events.DataSyncCompletedEvent;
import me.welretor.ui.BaseUserListFragment;

import org.apache.commons.lang3.repacked.StringUtils;

public class ConnectionsListFragmnet extends BaseUserListFragment {

    /**
     * Separate ids for the two directions of the follow relation.
     */
    private final static int USER_FOLLOWED_BY_LOADER = 206; // loader id to distinguish who follows me
    // loaders
    private final static int USER_FOLLOWING_LOADER = 207; // loader id to distinguish who am i following
    // types to distinguish content types
    boolean isUserFollowedBy = Boolean.FALSE;
    /**
     * Both flags start false and are set only by getLoaderIdentifier, so code that runs before it
     * sees neither.
     */
    boolean isUserFollowing = Boolean.FALSE;
    private Context mContext;
    private Uri mLoaderUri;
    private boolean isTracked = false;

    /**
     * The event bus calls methods with this name on the main thread, so the view update happens
     * there.
     */
    public void onEventMainThread(DataSyncCompletedEvent event) {
        updateCustomEmptyView(false);
    }

    @Override
    public int getCircularPersonViewType() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();
        // Injection runs before super.onCreate so injected members are ready for the base setup.
        WelreTorApplication.getInstance().inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The check avoids registering twice, which the event bus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        // Every loader id produces the same query; only the parsed URI decides which users are
        // returned.
        return new CursorLoader(getActivity(), mLoaderUri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, // selection
                "last_name COLLATE LOCALIZED, user.user_id");
    }

    @Override
    protected void getIntentArgs() {
        // With no arguments the URI stays null.
        mLoaderUri = getArguments() != null ?
                Uri.parse(getArguments().getString("ARGS"))
                : null;
    }

    @Override
    protected int getLoaderIdentifier() {
        // Any URI that is not a following URI is treated as a followers list.
        if (UserTable.isUserFollowing(mLoaderUri)) {
            isUserFollowing = Boolean.TRUE;
            return USER_FOLLOWING_LOADER;
        } else {
            isUserFollowedBy = Boolean.TRUE;
            return USER_FOLLOWED_BY_LOADER;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // Only the first completed load is tracked, even if the loader delivers again.
        if (!isTracked) {
            trackView(cursor);
            isTracked = true;
        }
    }

    @Override
    protected void triggerDataSync() {
    }

    @Override
    protected String getEmptyViewText() {
        return UserTable.isUserFollowing(mLoaderUri) ? getString(R.string.no_following)
                : getString(R.string.no_followers);
    }

    @Override
    protected void goSearch() {
    }

    @Override
    protected boolean isSearch() {
        return false;
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getViewTrackerConstant() {
        // Null until getLoaderIdentifier has set one of the flags.
        return isUserFollowing ? "following" : (isUserFollowedBy ? "followers" : null);
    }

    /**
     * Empty because the view metric is sent by trackView once data has loaded.
     */
    @Override
    protected void trackFragmentView() {}

    private void trackView(Cursor cursor) {
        MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("view");
        // The last path segment of the loader URI is reported as the user whose list is shown.
        String userId = mLoaderUri.getLastPathSegment();
        int count = 0;
        String usersMetadataKey;
        // When the followed-by flag is false, the metric keys fall back to the following names.
        if (isUserFollowedBy) {
            usersMetadataKey = "Followers";
        } else {
            usersMetadataKey = "Following";
        }
        String identifier;
        if (isUserFollowedBy) {
            identifier = "followers";
        } else {
            identifier = "following";
        }
        List<TrackerHelper.TrackedUser> usersToTrack = new ArrayList<TrackerHelper.TrackedUser>();
        if (cursor != null) {
            count = cursor.getCount();
            // rewind so iteration starts at the first row
            cursor.moveToPosition(-1);
            // Index is the zero-based row position, so three rows are reported as 0, 1 and 2.
            int index = 0;
            while (cursor.moveToNext()) {
                // column 1 holds the user id
                String otherUserId = cursor.getString(1);
                boolean isFollowing = UserContextCacheImpl.getInstance().isFollowing(otherUserId);
                // column 8 holds the user's image
                boolean hasImage = StringUtils.isNotBlank(cursor.getString(8));
                usersToTrack.add(new TrackerHelper.TrackedUser(otherUserId, index++, isFollowing, hasImage));
            }
        }
        // Count stays 0 and the user list empty when the cursor is null.
        metricBuilder.addMetadata("Count", count)//
                .addMetadata("UserId", userId)//
                .addMetadata(usersMetadataKey, usersToTrack)//
                .setIdentifier(identifier)//
                .track();
    }
}
