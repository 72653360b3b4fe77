/*
 * Shows topic channels in a RecyclerView, filled from a TopicChannelListLoader that is restarted
 * on every resume, while a ChannelRoomNetworkAdapter fetches rooms and blocked users from the
 * network. The network adapter reports fetch activity through channelFetchEvent, which shows or
 * hides the progress item in the options menu. Connectivity broadcasts arrive through onReceive
 * and toggle a child NoNetworkConnectionFragment. Each loaded list is folded into a map keyed by
 * room id, and the map's contents are sent as one impression metric whenever the fragment stops.
 */
package me.welretor.ui.channels.topicchannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.gmariotti.recyclerview.adapter.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.channels.ChannelRoomNetworkAdapter;
import me.welretor.ui.channels.NetworkStateReceiver;

public class TopicListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<TopicChannelViewModel>>, NetworkStateReceiver.NetworkChangeEventListener, ChannelRoomNetworkAdapter.ChannelFetcherListener {

    /**
     * Passed to restartLoader rather than initLoader, so each resume drops the previous loader and
     * builds a fresh TopicChannelListLoader.
     */
    private static final int CHANNEL_ROOM_LIST_LOADER_ID = 1900;
    private BroadcastReceiver mNetworkStateReceiver;
    private ChannelRoomNetworkAdapter mChannelRoomNetworkAdapter;

    private Context mContext;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private TopicListAdapter mAdapter;
    private TextView mEmptyView;

    private MenuItem mSyncMenuItem;
    private Intent intent;
    private NoNetworkConnectionFragment mNetworkErrorFragment;
    /**
     * Keyed by room id, so reloading the same room overwrites its entry instead of adding a
     * duplicate; nothing here removes entries, so the impression covers every room seen since the
     * fragment was created.
     */
    private Map<String, TrackerHelper.TrackedChannel> trackedChannels = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNetworkStateReceiver = new NetworkStateReceiver(this);
        // Registered in onCreate and unregistered in onDestroy; the two must stay paired on the
        // same activity.
        getActivity().registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void channelFetchEvent(boolean value) {
        // The menu item is null until onCreateOptionsMenu runs, so fetch events before then are
        // dropped; the visibility checks make repeated events with the same value no-ops.
        if (value) {
            if (mSyncMenuItem != null && !mSyncMenuItem.isVisible()) {
                updateActionBarSync(true);
            }
        } else {
            if (mSyncMenuItem != null && mSyncMenuItem.isVisible()) {
                updateActionBarSync(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getLoaderManager().restartLoader(CHANNEL_ROOM_LIST_LOADER_ID, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sending here means an impression goes out every time the fragment leaves the screen, not
        // only when it is destroyed.
        trackChannelImpression();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.channel_list_view_layout, container, false);
        // Kept in a field because onActivityCreated reads the title from it, which relies on
        // onCreateView having run first.
        intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.topic_list_recycler_view);
        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);

        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new TopicListAdapter(mContext);
        // The RecyclerView gets the animating wrapper, but data is pushed into mAdapter directly
        // in onLoadFinished.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter, mRecyclerView);
        mRecyclerView.setAdapter(swingBottomInAnimationAdapter);
        /**
         * Network connectivity error message Fragment
         */
        mNetworkErrorFragment = new NoNetworkConnectionFragment();
        // Loaded into its own frame up front so that later connectivity callbacks only have to
        // show or hide it.
        getChildFragmentManager().beginTransaction().replace(R.id.no_network_error_frame, mNetworkErrorFragment).commit();

        return rootView;
    }

    @Override
    public void onReceive(boolean isConnected) {
        if (isConnected) {
            hideNetworkErrorFrame();
        } else {
            showNetworkErrorFrame();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Falls back to the generic channels string when the launching arguments carry no TITLE
        // extra.
        setActionBarTitle(intent.hasExtra("TITLE") ? intent.getStringExtra("TITLE") : getResources().getString(R.string.channels));
        triggerDataSync();
    }

    @Override
    public Loader<List<TopicChannelViewModel>> onCreateLoader(int id, Bundle args) {
        return new TopicChannelListLoader(mContext);
    }

    @Override
    public void onLoadFinished(Loader<List<TopicChannelViewModel>> loader, List<TopicChannelViewModel> data) {
        // A null or empty result hides the list and shows the empty view; the adapter keeps its
        // previous data in that case and the metrics map is not touched.
        if (data != null && data.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.setData(data);

            buildChannelMetricsMap(data);

        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TopicChannelViewModel>> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_room_menu, menu);
        mSyncMenuItem = menu.findItem(R.id.menu_syncing);
        // Gives the sync item an indeterminate progress view, so making it visible reads as a
        // spinner.
        mSyncMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNetworkStateReceiver != null) {
            getActivity().unregisterReceiver(mNetworkStateReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mChannelRoomNetworkAdapter != null) {
            // Only cleaned here; a new adapter is created only from onActivityCreated through
            // triggerDataSync.
            mChannelRoomNetworkAdapter.clean();
        }
    }

    private void triggerDataSync() {
        getActivity().setProgressBarIndeterminateVisibility(true);

        // This fragment is passed as the ChannelFetcherListener, which is how fetch state reaches
        // channelFetchEvent.
        mChannelRoomNetworkAdapter = new ChannelRoomNetworkAdapter(this, null, null);
        mChannelRoomNetworkAdapter.fetchRooms();
        mChannelRoomNetworkAdapter.fetchBlockedUsers();
    }

    private void updateActionBarSync(boolean visible) {
        // Callers must check mSyncMenuItem for null first, since it is unset before the menu is
        // inflated.
        mSyncMenuItem.setVisible(visible);
    }

    private void showNetworkErrorFrame() {
        if (mNetworkErrorFragment != null) {
            mNetworkErrorFragment.showNoNetworkErrorFrame();
        }
    }

    private void hideNetworkErrorFrame() {
        if (mNetworkErrorFragment != null) {
            mNetworkErrorFragment.hideNoNetworkErrorFrame();
        }
    }

    private void buildChannelMetricsMap(List<TopicChannelViewModel> topicChannelViewModels) {
        for (TopicChannelViewModel viewModel : topicChannelViewModels) {
            // Integer.parseInt throws NumberFormatException if a room id is not a plain decimal
            // number, e.g. "42" works but "room42" does not.
            trackedChannels.put(
                    viewModel.roomId,
                    new TrackerHelper.TrackedChannel(
                            Integer.parseInt(viewModel.roomId),
                            viewModel.isMember,
                            viewModel.unReadMessageCount,
                            viewModel.memberCount
                    )
            );
        }
    }

    private void trackChannelImpression() {
        // The map values are copied into a new list, so the metric payload is a snapshot of all
        // rooms tracked so far.
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("channelList")
                .addMetadata("item", new ArrayList<>(trackedChannels.values()))
                .track();
    }
}
