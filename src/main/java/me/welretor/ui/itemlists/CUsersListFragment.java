/*
 * Shows a list of users, choosing which rows to load from the launching intent's data URI and from
 * a group picked in the action bar's drop-down list. Two loaders work together: the groups loader
 * fills the navigation adapter, and picking an entry stores a filter bundle holding an "id" and
 * restarts the user-list loader, which turns that id into a content URI in createCursorLoader. Two
 * cloud config flags read in onCreate decide whether "All" loads every user row or an empty list
 * until a search runs, and what the navigation cursor is built with. The stored filter bundle is
 * reused in onResume so the chosen group is reloaded on return. Server calls for group members,
 * matches and name searches are started alongside the local queries.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.ui.BaseUserListFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.AdapterConfig;
import me.welretor.views.MainNavigationCursorAdapter;
import me.welretor.views.UserGroupsNavigationCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class CUsersListFragment extends BaseUserListFragment implements UtilCursor.IGroupsQuery, ActionBar.OnNavigationListener {
    /**
     * Loader ids kept distinct because createCursorLoader and onLoadFinished branch on them to
     * tell the user list from the groups list.
     */
    private final static int USER_LIST_LOADER_ID = 205;
    private static final int USER_GROUPS_LOADER = 204;
    /**
     * When true, selecting "All" or loading with no filter gives an empty cursor instead of the
     * whole user table, and the empty view shows a search prompt.
     */
    private boolean isEnableSearchAllUsers = true;
    /**
     * Passed to the navigation cursor together with the inverse of the search-all flag.
     */
    private boolean isYourMatches = false;
    private MainNavigationCursorAdapter mMainNavigationCursorAdapter;
    private Context mContext;
    /**
     * Last filter chosen in the drop-down; it starts as an empty bundle, which createCursorLoader
     * treats the same as no arguments.
     */
    private Bundle mFilterDataBundle = new Bundle();
    /**
     * Keeps the search-field metric to one send per fragment instance.
     */
    private boolean isTextViewEnterTextTracked = false;

    public static CUsersListFragment createFragment() {
        return new CUsersListFragment();
    }

    /**
     * Check if search all users config setting is enabled.
     */
    public static boolean isEnableSearchAllUsers(Context context) {
        return CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.ENABLE_SEARCH_ALL_USERS, false);
    }

    /**
     * Check if user matches config setting is enabled.
     */
    public static boolean isEnableUserMatches(Context context) {
        return CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.ENABLE_PEOPLE_MATCHING, false);
    }

    @Override
    public int getCircularPersonViewType() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Context and both flags are set before any loader below is started, because
        // createCursorLoader and createNavigationCursor read them.
        mContext = getActivity();
        isEnableSearchAllUsers = isEnableSearchAllUsers(mContext);
        isYourMatches = isEnableUserMatches(mContext);
        super.onCreate(savedInstanceState);

        if (getAbstractAdapter() instanceof AdapterConfig) {
            ((AdapterConfig) getAbstractAdapter()).setIsUser(true);
        }
        // Three modes: a user-list URI loads at once with a fixed title; a non-search screen uses
        // group navigation; a search URI starts nothing here.
        if (isUserList()) {
            restartListLoader(null);
            this.setFlockActionBarTitle(getString(R.string.users));
        } else if (!isSearch()) {
            informActionBarModeChange(1);
            startUserGroupLoader();
            // Column 1 of the group cursor holds the group id and column 2 the name shown as the
            // title.
            mMainNavigationCursorAdapter = new MainNavigationCursorAdapter(mContext, null, 0, false) {
                @Override
                public int getCursorColumnToDisplayAsTitle() {
                    return 2;
                }

                @Override
                public int getViewTypeCount() {
                    return 1;
                }

                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    Bundle bundle = new Bundle();
                    Cursor cursor = (Cursor) getItem(itemPosition);
                    String groupId = cursor.getString(1);
                    String groupName = cursor.getString(2);
                    // Entries are matched by their localized label: "All" maps to id 1, "Your
                    // Matches" to id 0, and any other name to its own numeric group id.
                    if (groupName.equalsIgnoreCase(Utils.getLocalizeString(CUsersListFragment.this.mContext, "All"))) {
                        CUsersListFragment.this.triggerDataSync();
                        bundle.putLong("id", 1L);
                    } else if (groupName.equalsIgnoreCase(Utils.getLocalizeString(CUsersListFragment.this.mContext, "Your Matches"))) {
                        triggerGetYourMatches();
                        bundle.putLong("id", 0L);
                    } else {
                        CUsersListFragment.this.triggerGroupDataSync(groupId);
                        // Reads the same column as groupId, so a group with id "42" stores 42L.
                        bundle.putLong("id", cursor.getLong(1));
                    }
                    // Remembered so onResume reloads the same group.
                    mFilterDataBundle = bundle;
                    CUsersListFragment.this.restartListLoader(bundle);
                    return true;
                }
            };


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // In user-list and search mode the navigation adapter was never created, so null is passed
        // here.
        setActionBarListNavigationCallbacks(mMainNavigationCursorAdapter, this);
        return view;
    }

    @Override
    protected boolean isSearch() {
        final Intent intent = getIntent();
        Uri uri = intent.getData();
        // An intent with no data URI is never treated as a search.
        return uri == null ? false : UserTable.isUserSearch(uri);
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        Uri uri;
        // Example traces: args {"id": 1} with search-all enabled gives Uri.EMPTY, with it disabled
        // the full user table; {"id": 42} gives the members of group "42"; a search intent uses
        // the intent's own URI.
        if (id == USER_LIST_LOADER_ID) {
            if (!isSearch()) {
                if (isUserList()) {
                    uri = getIntent().getData();
                } else {
                    // The empty-bundle check covers the initial filter bundle passed by onResume
                    // before any group is picked.
                    if (args != null && !args.isEmpty()) {
                        long groupid = args.getLong("id");
                        if (groupid == 1L) {
                            if (!isEnableSearchAllUsers) {
                                uri = UserTable.CONTENT_URI;
                            } else {
                                // empty uri to get empty cursor.
                                uri = Uri.EMPTY;
                            }
                        } else {
                            uri = UserTable.buildGetUserInGroup(String.valueOf(groupid));
                        }
                    } else {
                        if (!isEnableSearchAllUsers) {
                            uri = UserTable.CONTENT_URI;
                        } else {
                            // empty uri to get empty cursor, this is until searching is triggered.
                            uri = Uri.EMPTY;
                        }
                    }
                }
                // Sorting by user_id after the localized last name gives a fixed order for users
                // who share a last name.
                cursorLoader = new CursorLoader(getActivity(), uri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, //
                        "last_name COLLATE LOCALIZED, user.user_id");

            } else {
                uri = getIntent().getData();
                cursorLoader = new CursorLoader(getActivity(), uri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, //
                        "last_name COLLATE LOCALIZED, user.user_id");
            }
        } else if (id == USER_GROUPS_LOADER) {// groups loader
            cursorLoader = new CursorLoader(getActivity(), GroupTable.CONTENT_URI, UtilCursor.IGroupsQuery.PROJECTION, null, null,//
                    "case when group_id = 1  then 1  when group_id = 0 then 0  else 2 end , group_name");// sort

        }
        // Null for any loader id other than the two handled above.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
        // Results that arrive after the fragment is detached are dropped.
        if (isAdded()) {
            if (loader.getId() == USER_LIST_LOADER_ID) {
                getAbstractAdapter().swapCursor(cursor);
                setListShown(true);
                // Only an empty, non-null result refreshes the custom empty view.
                if (cursor != null && cursor.getCount() == 0) {
                    updateCustomEmptyView(false);
                }
            } else if (loader.getId() == USER_GROUPS_LOADER) {
                // With groups present the action bar switches to list navigation and hides the
                // title; with none it falls back to the plain title.
                if (cursor.getCount() > 0) {
                    informActionBarModeChange(1);
                    setActionBarDisplayShowTitleEnabled(false);
                    Cursor mainNavigationCursor = createNavigationCursor(cursor);
                    mMainNavigationCursorAdapter.swapCursor(mainNavigationCursor);
                } else {
                    informActionBarModeChange(0);
                    setActionBarDisplayShowTitleEnabled(true);
                }

            }
        }
    }

    /**
     * Left empty because this fragment reads its intent directly in isSearch and isUserList.
     */
    @Override
    protected void getIntentArgs() {
        // this is just to override.
    }

    @Override
    protected int getLoaderIdentifier() {
        return USER_LIST_LOADER_ID;
    }

    @Override
    protected void triggerDataSync() {
    }

    @Override
    protected void goSearch() {
        if (!isTextViewEnterTextTracked) {
            trackSearchTextChange();
            isTextViewEnterTextTracked = true;
        }
        Bundle appDataBundle = new Bundle();
        // The search URI, built with a null query, travels to the search activity as app data
        // under the key "URI".
        appDataBundle.putString("URI", UserTable.buildSearchUri(null).toString());
        getActivity().startSearch(null, false, appDataBundle, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_search_menu_items, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting discards the previous loader so results match the stored filter; the first
        // time this uses the empty bundle and takes the default branch.
        restartListLoader(mFilterDataBundle);
    }

    @Override
    public String getViewTrackerConstant() {
        return "attendees";
    }

    @Override
    public void triggerServerSearch(Uri searchUri) {
        // The third path segment is taken as the query, so the URI needs at least three segments;
        // an empty query sends no server request.
        final String searchQuery = searchUri.getPathSegments().get(2);// search query
        if (!StringUtils.isEmpty(searchQuery)) {
            ServerApi.searchUsersByName(searchQuery, getReceiver());
        }
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With search-all enabled, the empty view shows the search prompt before any result is
        // loaded.
        if (isEnableSearchAllUsers) {
            updateCustomEmptyView(false);
            TextView emptyListTextView = (TextView) getAbsListView().getEmptyView().findViewById(R.id.empty_list_textview);
            emptyListTextView.setText(R.string.enable_search_all_users_empty_view_prompt);
        }
    }

    @Override
    protected String getEmptyViewText() {
        return isEnableSearchAllUsers ? getResources().getString(R.string.search_users)
                : super.getEmptyViewText();
    }

    @Override
    public Drawable getErrorIcon() {
        return !isEnableSearchAllUsers ? super.getErrorIcon() : getResources().getDrawable(
                R.drawable.ic_action_search);
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        // Plain user-list mode gets a custom adapter built with the header layout and group
        // column; other modes use the base adapter.
        return isUserList() ? new AbstractListView.CustomCursorAdapter(getActivity(), getCursor(),
                getHeaderLayout(), getGroupColumn(), false) : super.createCursorAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Returns the action bar to its standard mode so the drop-down does not stay after this
        // view is gone.
        informActionBarModeChange(0);
    }

    @Override
    public void onDestroy() {
        mMainNavigationCursorAdapter = null;
        super.onDestroy();
    }

    /**
     * Registered as the navigation listener in onCreateView; it applies the same label-to-id
     * mapping as the adapter's own handler.
     */
    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        Bundle bundle = new Bundle();
        Cursor cursor = (Cursor) mMainNavigationCursorAdapter.getItem(i);
        String groupId = cursor.getString(1);
        String groupName = cursor.getString(2);
        if (groupName.equalsIgnoreCase(Utils.getLocalizeString(mContext, "All"))) {
            CUsersListFragment.this.triggerDataSync();
            bundle.putLong("id", 1L);
        } else if (groupName.equalsIgnoreCase(Utils.getLocalizeString(mContext, "Your Matches"))) {
            triggerGetYourMatches();
            bundle.putLong("id", 0L);
        } else {
            CUsersListFragment.this.triggerGroupDataSync(groupId);
            bundle.putLong("id", cursor.getLong(1));
        }
        mFilterDataBundle = bundle;
        CUsersListFragment.this.restartListLoader(bundle);
        return true;
    }

    protected void startUserGroupLoader() {
        // initLoader reuses an existing groups loader, while restartLoader below always replaces
        // the user-list loader and its arguments.
        getLoaderManager().initLoader(USER_GROUPS_LOADER, null, this);
    }

    protected void restartListLoader(Bundle bundle) {
        getLoaderManager().restartLoader(USER_LIST_LOADER_ID, bundle, this);
    }

    private boolean isUserList() {
        final Intent intent = getIntent();
        Uri uri = intent.getData();
        return uri == null ? false : UserTable.isUserListUri(uri);
    }

    protected Cursor createNavigationCursor(Cursor cursor) {
        // Wraps the group rows with the two flags read in onCreate.
        return new UserGroupsNavigationCursor(cursor, !isEnableSearchAllUsers, isYourMatches);
    }

    private void triggerGetYourMatches() {
        ServerApi.getUserMatches();
    }

    /**
     * Group data sync
     *
     * @param groupId
     */
    private void triggerGroupDataSync(String groupId) {
        ServerApi.getUsersInUserGroup(groupId);
    }

    private void trackSearchTextChange() {
        MetricBuilder.create().setMetricType("action")
                .setIdentifier("enterListSearchTextField").addMetadata("ListId", null)
                .addMetadata("View", getViewTrackerConstant()).track();
    }
}
