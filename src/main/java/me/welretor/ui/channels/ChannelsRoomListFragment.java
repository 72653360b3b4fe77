/*
 * Shows the list of direct-messaging rooms: a loader backed by the injected MessagingManager
 * builds the view models, while a network adapter fetches rooms and blocked users from the server.
 * When the network adapter reports that fetching has ended, the sync menu item is hidden and the
 * loader restarts so the fetched rooms appear. A connectivity broadcast receiver shows or hides
 * the host activity's network error frame. mContext must be set in onAttach before onCreate
 * registers the receiver, and the list adapter is built in onActivityCreated before the first
 * loader restart there.
 */
package me.welretor.ui.channels;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.model.User;
import me.welretor.ui.BaseListFragment;

public class ChannelsRoomListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<DirectMessagingViewModel>>,
        ChannelRoomNetworkAdapter.ChannelFetcherListener, NetworkStateReceiver.NetworkChangeEventListener {

    /**
     * Used directly by onResume and through getLoaderIdentifier by the other restart calls.
     */
    private static final int CHANNEL_ROOM_LIST_LOADER_ID      = 1900;

    /**
     * Replaced by every triggerDataSync call and cleaned in onPause; it stays null if no sync ever
     * started because the activity was finishing.
     */
    private ChannelRoomNetworkAdapter mChannelRoomNetworkAdapter;
    private DirectMessagingAdapter    mDirectMessagingAdapter;
    /**
     * Null until onCreateOptionsMenu runs, so channelFetchEvent checks it before toggling.
     */
    private MenuItem                  mSyncMenuItem;
    /**
     * Set in onAttach to the host activity and used for both registering and unregistering the
     * receiver, so the same context handles both calls.
     */
    private Context                   mContext;
    private BroadcastReceiver         mNetworkStateReceiver;

    @Inject MessagingManager          messagingManager;

    /**
     * The visibility checks make each transition act once: a start shows the item only if it is
     * hidden, and an end hides it only if it is shown. The reload therefore happens only on an end
     * that follows a visible sync item, so it is skipped while the menu has not been created.
     */
    @Override
    public void channelFetchEvent(boolean isLoadingChannels) {
        if (isLoadingChannels) {
            if (mSyncMenuItem != null && !mSyncMenuItem.isVisible()) {
                updateActionBarSync(true);
            }
        } else {
            if (mSyncMenuItem != null && mSyncMenuItem.isVisible()) {
                // if sync icon is loading now hide it
                updateActionBarSync(false);
                if (isVisible()) {
                    // Skipped while hidden; onResume restarts the same loader when the fragment
                    // comes back.
                    getLoaderManager().restartLoader(getLoaderIdentifier(), null, this);
                }
            }
        }
    }

    @Override
    public void onReceive(boolean isConnected) {
        // The host must be a BaseFragmentActivity, or the cast throws ClassCastException.
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        if(isConnected) {
            activity.hideNetworkErrorFrame();
        } else {
            activity.showNetworkErrorFrame();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(getString(R.string.messages));
        // Injection must come before any loader is created, because onCreateLoader passes
        // messagingManager into it.
        WelreTorApplication.getInstance().inject(this);
        mNetworkStateReceiver = new NetworkStateReceiver(this);
        // Listens for CONNECTIVITY_ACTION broadcasts until onDestroy unregisters the receiver.
        mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the foreground and clears the new-message flag, since the
        // user is now looking at the list.
        getLoaderManager().restartLoader(CHANNEL_ROOM_LIST_LOADER_ID, null, this);
        ChannelStateManager.setNewMessageReceive(mContext, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mNetworkStateReceiver != null)
            mContext.unregisterReceiver(mNetworkStateReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before the loader restart below, because onLoadFinished writes
        // its rows into it.
        mDirectMessagingAdapter = new DirectMessagingAdapter(mContext, R.layout.channels_room_list_item);
        getAbsListView().setAdapter(mDirectMessagingAdapter);
        getLoaderManager().restartLoader(getLoaderIdentifier(), null, this);
        triggerDataSync();
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The row's roomId and user open the conversation, starting at begin index 0.
        DirectMessagingViewModel directMessagingViewModel = (DirectMessagingViewModel) l.getAdapter().getItem(position);

        String roomId = directMessagingViewModel.roomId;
        User user = directMessagingViewModel.user;

        Intent intent = MessagingActivity.createIntentDirectMessaging(getActivity(), roomId, 0, user);

        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_room_menu, menu);

        mSyncMenuItem = menu.findItem(R.id.menu_syncing);
        // The item's view becomes an indeterminate progress layout, so making the item visible
        // shows a spinner instead of an icon.
        mSyncMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mChannelRoomNetworkAdapter != null)
            mChannelRoomNetworkAdapter.clean();
    }

    @Override
    public Loader<List<DirectMessagingViewModel>> onCreateLoader(int id, Bundle args) {
        // A new loader is built on each restart; id and args are ignored because this fragment
        // uses one loader.
        return new DirectMessagingRoomLoader(mContext, messagingManager);
    }

    @Override
    public void onLoadFinished(Loader<List<DirectMessagingViewModel>> loader, List<DirectMessagingViewModel> data) {
        // Results that arrive while the fragment is hidden are dropped; onResume reloads them. An
        // empty or null list shows the empty view, and the adapter's old rows are cleared.
        if (isVisible()) {
            if (data != null && data.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                mDirectMessagingAdapter.setData(data);
            } else {
                mDirectMessagingAdapter.setData(new ArrayList<DirectMessagingViewModel>());
                setEmptyText(getEmptyViewText());
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<DirectMessagingViewModel>> loader) {

    }

    /**
     * Joins the "no" string, a space and the action bar title; when there is no title it uses the
     * nothing_here_ string.
     */
    protected String getEmptyViewText() {
        return getFlockActionBar().getTitle() != null
                ? getString(R.string.no) + " " + getFlockActionBar().getTitle() : getString(R.string.nothing_here_);
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it shows the activity's progress
     * indicator and starts a fresh network adapter with this fragment as its listener, so fetch
     * start and end reach channelFetchEvent.
     */
    protected void triggerDataSync() {
        if (!getActivity().isFinishing()) {
            getActivity().setProgressBarIndeterminateVisibility(true);

            mChannelRoomNetworkAdapter = new ChannelRoomNetworkAdapter(this, null, null);
            mChannelRoomNetworkAdapter.fetchRooms();
            mChannelRoomNetworkAdapter.fetchBlockedUsers();
        }
    }

    protected int getLoaderIdentifier() {
        return CHANNEL_ROOM_LIST_LOADER_ID;
    }

    /**
     * Callers must check mSyncMenuItem for null first, since it does not exist before the options
     * menu is created.
     */
    private void updateActionBarSync(boolean visible) {
        mSyncMenuItem.setVisible(visible);
    }

}
