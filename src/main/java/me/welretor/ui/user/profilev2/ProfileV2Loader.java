/*
 * Builds a profile view model from local content queries on a worker thread and caches it for the
 * screen. loadInBackground reads the person first; when no row comes back it returns a no-data
 * model with empty lists, otherwise it fills the model's lists in place in this order: following,
 * followers, groups, badges. The loader framework drives onStartLoading, onStopLoading and onReset
 * in turn. Start hands back the cached model, registers the change observer once and reloads when
 * needed. Reset drops the cache and the observer.
 */
package me.welretor.ui.user.profilev2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Badge;
import me.welretor.model.User;
import me.welretor.model.UserGroup;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

/**
 * Reads a profile from the local tables: the person, their follow lists, their interest groups and
 * the event's badges. Reloads when users change.
 */
public class ProfileV2Loader extends AsyncTaskLoader<ProfileV2ViewModel> {

    /**
     * Fixed for the loader's lifetime, so showing another person needs a new loader.
     */
    private final String mUserId;
    /**
     * Last model handed over, so a restart can show it at once without querying again; cleared on
     * reset.
     */
    private ProfileV2ViewModel mData;
    /**
     * Created on the first start; a change under the watched uri forces a load while started, or
     * is remembered for takeContentChanged while stopped.
     */
    private ForceLoadContentObserver mObserver;

    public ProfileV2Loader(Context context, String userId) {
        super(context);
        mUserId = userId;
    }

    @Override
    public ProfileV2ViewModel loadInBackground() {
        // Runs on the loader's background thread, so every query here blocks only that thread.
        ContentResolver resolver = getContext().getContentResolver();
        User user = null;
        // Only the first row is read, since the uri already narrows the query to this user id.
        Cursor cursor = resolver.query(UserTable.buildGetByUserId(mUserId), UtilCursor.IUserDetailsQuery.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    user = User.createUserFromCursor(cursor);
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            } finally {
                // Closing in finally frees the cursor on every path, including the failing one.
                cursor.close();
            }
        }
        // Both a null cursor and an empty one end here.
        if (user == null) {
            // This model keeps the id but has a null user and empty lists, so readers must check
            // status before using user.
            return new ProfileV2ViewModel(mUserId, ProfileV2ViewModel.STATUS_NO_DATA);
        }

        ProfileV2ViewModel viewModel = new ProfileV2ViewModel(mUserId, ProfileV2ViewModel.STATUS_OK);
        viewModel.user = user;
        // Each helper appends to the model's own lists, which the constructor already created, so
        // a failed query leaves that list empty rather than null.
        loadUsers(resolver, UserTable.buildUserFollowingUri(mUserId), viewModel.following);
        loadUsers(resolver, UserTable.buildUserFollowedByUri(mUserId), viewModel.followers);
        loadUserGroups(resolver, user, viewModel.userGroups);
        // The full badge list of the event, not the person's earned badges, which stay null here.
        loadBadges(resolver, viewModel.allBadges);
        return viewModel;
    }

    private void loadUsers(ContentResolver resolver, Uri uri, List<User> users) {
        // Rows come sorted by last name using the device locale's collation.
        Cursor cursor = resolver.query(uri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED");
        if (cursor != null) {
            try {
                // moveToNext from the start position visits every row; zero rows leaves the list
                // unchanged.
                while (cursor.moveToNext()) {
                    users.add(User.createUserFromCursor(cursor));
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The event's groups that the person belongs to.
     */
    private void loadUserGroups(ContentResolver resolver, User user, List<UserGroup> userGroups) {
        List<Integer> groupIds = user.getUserGroups();
        // Without group ids there is nothing to match, so the groups table is not queried.
        if (groupIds == null || groupIds.isEmpty()) {
            return;
        }
        // All groups are read and filtered in memory: with ids [4, 9] and groups 1 to 10, only
        // rows 4 and 9 are added, in cursor order.
        Cursor cursor = resolver.query(GroupTable.CONTENT_URI, UtilCursor.IGroupsQuery.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The int is boxed to Integer, and contains compares by equals, so ids match
                    // by value.
                    if (groupIds.contains(cursor.getInt(UtilCursor.IGroupsQuery.GROUP_ID))) {
                        userGroups.add(new UserGroup(cursor));
                    }
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
    }

    private void loadBadges(ContentResolver resolver, List<Badge> badges) {
        // Badges come in their configured display order.
        Cursor cursor = resolver.query(BadgesTable.CONTENT_URI, UtilCursor.IBadgesQuery.PROJECTION, null, null, "badges_display_order");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    badges.add(new Badge(cursor));
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Order matters: the cached model is delivered first so the screen shows it immediately, and
     * only then is a reload started if one is needed.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mData != null) {
            deliverResult(mData);
        }
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(UserTable.CONTENT_URI, true, mObserver);
        }
        // takeContentChanged also clears the flag, so one change while stopped triggers exactly
        // one reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Only the running load is cancelled; the cache and the observer stay, so changes made
        // while stopped still count on the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops first so no running load delivers into a reset loader, then drops the cache and
        // unregisters so the next start begins from scratch.
        onStopLoading();
        mData = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(ProfileV2ViewModel data) {
        // Results arriving after reset are dropped; while stopped they are cached and delivered on
        // the next start.
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
