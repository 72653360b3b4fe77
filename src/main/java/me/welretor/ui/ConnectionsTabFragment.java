/*
 * Keeps the person's id in ARGS and the starting tab in PAGE_INDEX. Each tab is a
 * ConnectionsListFragmnet whose ARGS is the uri of that person's following or followers data. The
 * two server requests in onCreate pass a null callback, so nothing here waits on their result.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.itemlists.ConnectionsListFragmnet;

/**
 * A person's connections in two tabs, the people they follow and their followers, opening on the
 * tab asked for. Both lists are fetched from the server again when the screen opens.
 */
public class ConnectionsTabFragment extends BaseTabsFragment {

    private static final String PAGE_INDEX = "index";

    private String mUserId;

    public static ConnectionsTabFragment createInstance(String userId, int pageIndex) {
        ConnectionsTabFragment fragment = new ConnectionsTabFragment();
        Bundle args = new Bundle();
        args.putString(ARGS, userId);
        args.putInt(PAGE_INDEX, pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mUserId is set before super.onCreate runs, and getTabsForPager needs it to build both
        // uris.
        mUserId = getArguments().getString(ARGS);
        super.onCreate(savedInstanceState);
        ServerApi.getUserFollowing(mUserId, null);
        ServerApi.getUserFollowedBy(mUserId, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setFlockActionBarTitle(R.string.connections);
        // Without a page index the first tab, following, is shown.
        switchToPage(getArguments().getInt(PAGE_INDEX, 0));
        return view;
    }

    @Override
    public List<Pair<Class<?>, Bundle>> getTabsForPager() {
        List<Pair<Class<?>, Bundle>> tabs = new ArrayList<>();
        // The order of adding fixes the page indexes: 0 is following and 1 is followers.
        tabs.add(new Pair<Class<?>, Bundle>(ConnectionsListFragmnet.class,
                createTabArgs(UserTable.buildUserFollowingUri(mUserId).toString(), getString(R.string.following))));
        tabs.add(new Pair<Class<?>, Bundle>(ConnectionsListFragmnet.class,
                createTabArgs(UserTable.buildUserFollowedByUri(mUserId).toString(), getString(R.string.followers))));
        return tabs;
    }

    private Bundle createTabArgs(String loaderUri, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGS, loaderUri);
        bundle.putString(TAB_TITLE, title);
        return bundle;
    }
}
