/*
 * Shows users from the local user table, sorted by last name, and lets the signed-in user open a
 * direct message with anyone but themselves. A connectivity receiver is registered in onCreate and
 * unregistered in onDestroy, and its onReceive callbacks keep isNetworkPresent current. Item taps
 * check that flag before they start a chat. When the host intent carries a user-search URI, the
 * loader queries that URI instead of the whole table. goSearch starts such a search, and
 * triggerServerSearch asks the server for matches on the query text.
 */
package me.welretor.ui.channels;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.Toast;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.BaseUserListFragment;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class ChannelsAttendeeListFragment extends BaseUserListFragment implements NetworkStateReceiver.NetworkChangeEventListener {
    public static final String BUNDLE_KEY_CALLING_FRAGMENT = "callingFragment";

    /**
     * Registered and unregistered through the same mContext, so onCreate and onDestroy must stay
     * paired.
     */
    private BroadcastReceiver mNetworkStateReceiver;
    /**
     * Set in onAttach, which runs before onCreate, so it is ready when the receiver is registered
     * and the loaders are built.
     */
    private Context mContext;
    private ImageButton followButton;
    /**
     * Stays false until the receiver first reports, and until then every tap shows the no-network
     * toast.
     */
    private boolean isNetworkPresent;

    @Override
    public void onReceive(boolean isNetworkPresent) {
        this.isNetworkPresent = isNetworkPresent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNetworkStateReceiver = new NetworkStateReceiver(this);
        mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNetworkStateReceiver != null) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
        }
    }

    @Override
    protected CursorLoader createCursorLoader(int loaderId, Bundle loaderArgBundle) {
        CursorLoader loader;
        // Both branches use the same projection and sort order. The secondary sort on user.user_id
        // keeps rows with equal last names in a stable order.
        if (isSearch()) {
            Uri uri = getIntent().getData();
            loader = new CursorLoader(mContext, uri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user.user_id");
        } else {
            loader = new CursorLoader(mContext, UserTable.CONTENT_URI, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user.user_id");
        }
        return loader;
    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.user_list_item, parent, false);
    }

    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        super.getViewImpl(view, context, cursor);
        followButton = (ImageButton) view.findViewById(R.id.user_list_item_follow_button);
        // The shared row layout has a follow button, and it is hidden here, so rows in this list
        // offer no follow action.
        followButton.setVisibility(View.INVISIBLE);
        // Column 1 of the projection holds the user id. The signed-in user's own row is drawn at
        // half opacity, and every other row is reset to full opacity because list rows reuse their
        // views.
        if (cursor.getString(1).equals(StateManager.getUserId(context))) {
            view.setAlpha(0.5f);
        } else {
            view.setAlpha(1f);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_search_menu_items, menu);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // Once loading ends, the empty view swaps its spinner for the text, so an empty result
        // shows a message instead of a spinner that keeps turning.
        if (getAbsListView() != null && getAbsListView().getEmptyView() != null) {
            View empty = getAbsListView().getEmptyView();
            empty.findViewById(R.id.empty_list_textview).setVisibility(View.VISIBLE);
            empty.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {
        if (isNetworkPresent) {
            Cursor c = (Cursor) l.getAdapter().getItem(position);
            // Both ids are parsed as integers, so column 1 and the stored user id must be decimal
            // numbers. Tapping your own row does nothing.
            Integer chattingUser = Integer.parseInt(c.getString(1));
            Integer currentUser = Integer.parseInt(StateManager.getUserId(mContext));
            if (chattingUser.compareTo(currentUser) != 0) {
                Intent intent = MessagingActivity.createIntentDirectMessaging(WelreTorApplication.getInstance(), "", 0, User.createUserFromCursor(c));
                startActivity(intent);
            }
        } else {
            Toast.makeText(mContext, R.string.network_not_available, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isRefreshButtonVisible() {
        return false;
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    protected void goSearch() {
        Bundle appData = new Bundle();
        // appData carries this fragment's simple name under BUNDLE_KEY_CALLING_FRAGMENT and a
        // search URI built with a null query under "URI" into the platform search request.
        Uri uri = UserTable.buildSearchUri(null);
        appData.putString(BUNDLE_KEY_CALLING_FRAGMENT, ChannelsAttendeeListFragment.class.getSimpleName());
        appData.putString("URI", uri.toString());
        getActivity().startSearch(null, false, appData, false);
    }

    @Override
    protected boolean isSearch() {
        Uri uri = getIntent().getData();

        // A missing data URI means a plain listing, not a search.
        return uri == null ? false : UserTable.isUserSearch(uri);
    }

    @Override
    protected String getEmptyViewText() {
        return getResources().getString(R.string.search_users);
    }

    @Override
    public void triggerServerSearch(Uri searchUri) {
        // The query text is the third path segment (index 2) of the search URI. A blank query
        // sends no request, and results go to getReceiver().
        String searchQuery = searchUri.getPathSegments().get(2);
        if (StringUtils.isNotBlank(searchQuery)) {
            ServerApi.searchUsersByName(searchQuery, getReceiver());
        }
    }

    @Override
    public int getCircularPersonViewType() {
        return 0;
    }
}
