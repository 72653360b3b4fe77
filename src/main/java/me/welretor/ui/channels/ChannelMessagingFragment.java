/*
 * Shows a topic channel's messages from a CursorLoader and lets the user join or open channel
 * info. newInstance stores the room data in arguments, and onCreate reads the id, title and type
 * and fixes the loader id. onCreateView installs a ChannelAdapter and the compose bar, and may
 * start a join at once. onActivityCreated, for TOPIC rooms, sets the title and subtitle, starts
 * the loader and triggers a sync. Each load is swapped into the adapter, and its newest row's
 * index is saved as both the latest and the last received message for the room. Fetch events and
 * refreshCursorLoader restart the same loader.
 */
package me.welretor.ui.channels;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.welretor.ChannelStateManager;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.events.ChannelEvents;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class ChannelMessagingFragment extends BaseMessagingFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onCreateLoader only builds a loader for this id and returns null for any other.
     */
    protected static final int MESSAGING_CHANNEL_LOADER_ID = 1955;
    protected ChannelAdapter mAdapter;
    /**
     * Set to the constant in onCreate and used for every restartLoader call.
     */
    private int mLoaderId;
    /**
     * Built with three null arguments; it is passed each cursor that finishes loading.
     */
    protected ChannelRoomNetworkAdapter mChannelRoomNetworkAdapter;
    protected String mRoomType;


    /**
     * create an instance of the fragment
     *
     * @param roomTitle
     * @param roomId
     * @return A new instance of fragment ChannelMessagingFragment.
     */

    public static ChannelMessagingFragment newInstance(@NonNull String roomId, @NonNull String roomTitle, int beginIndex, @NonNull boolean hasJoined, int memberCount, boolean shouldJoinRoom) {
        // Of these keys, getIntentArguments in this class reads only roomId, roomTitle and
        // roomType.
        ChannelMessagingFragment fragment = new ChannelMessagingFragment();
        Bundle roomBundle = new Bundle();
        roomBundle.putString("roomId", roomId);
        roomBundle.putString("roomTitle", roomTitle);
        roomBundle.putInt("beginIndex", beginIndex);
        roomBundle.putBoolean("hasJoined", hasJoined);
        roomBundle.putInt("memberCount", memberCount);
        roomBundle.putBoolean("shouldJoin",shouldJoinRoom);
        roomBundle.putString("roomType", "TOPIC");
        fragment.setArguments(roomBundle);
        // mRoomType is kept in the arguments as well, so a fragment recreated by the system
        // restores its type and runs the TOPIC setup.
        fragment.mRoomType = "TOPIC";
        return fragment;
    }

    public int getLoaderId() {
        return mLoaderId;
    }

    public void setLoaderId(int loaderId) {
        this.mLoaderId = loaderId;
    }

    public void onEvent(ChannelEvents.TopicChannelJoinEvent topicChannelJoinEvent){
        mMessageComposeLayout.mChannelJoinButton.hideProgress();
        if(topicChannelJoinEvent.isSuccess()){
            // Inside this branch isSuccess is true, so the user is now a member. The compose bar
            // is rebuilt with the current online state.
            isMember = topicChannelJoinEvent.isSuccess();
            memberCount = topicChannelJoinEvent.getMemberCount();
            mMessageComposeLayout.setInfo(mRoomId,mRoomType,connectivityManager.isOnline(mContext),null,isRoomOpen,isMember);
            // The subtitle appears only for topic rooms and needs a positive count from the event.
            if (StringUtils.equals(mRoomType, "TOPIC")) {
                setMemberCountSubtitle();
            }
        }
        else{
            Toast.makeText(mContext, R.string.channel_join_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void messageFetchEvent() {
        super.messageFetchEvent();
        // A hidden fragment skips the reload here.
        if (isVisible()) {
            getLoaderManager().restartLoader(mLoaderId, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the arguments are read and before any load, so onLoadFinished always
        // finds it.
        mChannelRoomNetworkAdapter = new ChannelRoomNetworkAdapter(null, null, null);
        getIntentArguments();
        setLoaderId(MESSAGING_CHANNEL_LOADER_ID);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.channel_message_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_channel_info:
                trackInfoMenuClick();
                // Passing isMember lets the info screen show the notification switch or the join
                // button. The description is read from the cached room for this id.
                startActivity(ChannelInfoActivity.createIntent(getActivity(),mRoomId,mRoomTitle,mChannelCache.getRoomForId(mRoomId).getDescription(),isMember));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // newInstance always stores "TOPIC", so this setup runs for fragments made through it.
        if(StringUtils.equals("TOPIC", mRoomType)) {
            setActionBarTitle(mRoomTitle);
            setMemberCountSubtitle();
        // restartLoader discards any earlier loader with this id and queries again.
        getLoaderManager().restartLoader(mLoaderId, null, this);
             triggerDataSync(mChannelCache.getRoomForId(getRoomId()));
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // mCursor may still be null here; the adapter gets real data later through swapCursor in
        // onLoadFinished.
        mAdapter = new ChannelAdapter(mContext, mCursor);
        mRecyclerView.setAdapter(mAdapter);
        mMessageComposeLayout.setInfo(mRoomId,mRoomType,connectivityManager.isOnline(mContext),null,isRoomOpen,isMember);
        // When a join is requested up front, the compose bar's join button shows progress until
        // onEvent hides it.
        if(mShouldJoinChannel) {
            mChannelCache.joinTopicChannel(Integer.parseInt(mRoomId));
            mMessageComposeLayout.mChannelJoinButton.showProgress();
        }
        return rootView;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(id == MESSAGING_CHANNEL_LOADER_ID){
            // Rows come back sorted by message_index descending, so the first row is the newest
            // message.
            loader = new CursorLoader(getActivity(), MessageTable.buildMessagingUri(mRoomId, mBeginIndex,mEndIndex, 1), UtilCursor.IChannelMessageBlockedUserQuery.PROJECTION, null, null, "message_index DESC ");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mCursor = data;

        if(mChannelRoomNetworkAdapter != null) {
            mChannelRoomNetworkAdapter.getChannelUsers(data);
        }
        // Every result is swapped in, an empty one too: the loader closes the cursor before it.
        mAdapter.swapCursor(data);
        // Because of the descending order, moveToFirst lands on the newest row. If that row's
        // column 2 holds 57, both saved values become 57; an empty result saves nothing.
        if (mCursor != null && mCursor.moveToFirst()) {

            ChannelStateManager.setLatestMessageForRoomId(mContext, mRoomId, mCursor.getInt(2));
            ChannelStateManager.setLastReceivedMessageForRoomId(mContext,mRoomId,mCursor.getInt(2));
            // Position 0 holds the newest row.
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Both references are dropped so neither the fragment nor the adapter holds the cursor the
        // loader is releasing.
        mCursor = null;
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    protected void refreshCursorLoader() {
        // Reuses the same loader id, so the earlier query is replaced.
        getLoaderManager().restartLoader(mLoaderId, null, this);
    }

    @Override
    protected String getRoomId() {
        return mRoomId;
    }

    /**
     *  Track information for topic channel info shown
     */
    private void trackInfoMenuClick() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("chatButton")
                .addMetadata("ChannelId", Integer.parseInt(getRoomId()))
                .addMetadata("Type","info")
                .track();
    }

    /**
     * Reads the room id and title from the fragment arguments
     */
    private void getIntentArguments() {

        Bundle arguments = getArguments();
        // A missing key leaves the matching field unchanged.
        if (arguments.containsKey("roomId")) {
            mRoomId = arguments.getString("roomId");
        }
        if (arguments.containsKey("roomTitle")) {
            mRoomTitle = arguments.getString("roomTitle");
        }
        if (arguments.containsKey("roomType")) {
            mRoomType = arguments.getString("roomType");
        }
    }

    /**
     * Set ActionBar member count subtitle
     */
    private void setMemberCountSubtitle () {
        // A count of 0 or less sets no subtitle. 12 gives "12", a space, then the joined string.
        if (memberCount > 0) {
            StringBuilder membersString = new StringBuilder();
            membersString.append(memberCount + "").append(" ").append(getString(R.string.joined));
            setActionBarSubtitle(membersString.toString());
        }
    }

}
