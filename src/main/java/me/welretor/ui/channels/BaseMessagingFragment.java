/*
 * Base fragment for a chat room screen. It builds a reversed message list and a compose area, and
 * it keeps a web-socket subscription to the room while resumed. onAttach sets the context and
 * onCreate reads the arguments and registers for events and connectivity broadcasts; subclasses
 * supply the room id and the cursor refresh. A closed socket is resubscribed up to ten times,
 * after which a handler runnable fetches the room's messages every 15 seconds. An opened socket
 * resets the count and stops that polling. Connectivity changes toggle a no-network frame, and
 * finished fetches hide the sync spinner in the menu.
 */
package me.welretor.ui.channels;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.websocket.WebSocketManager;
import me.welretor.api.websocket.WebSocketRequest;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.events.ChannelEvents;
import me.welretor.events.WebSocketEvent;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.offline.NetworkConnectivityManager;

import org.apache.commons.lang3.repacked.StringUtils;

public abstract class BaseMessagingFragment extends BaseFragment
        implements NetworkStateReceiver.NetworkChangeEventListener, ChannelRoomNetworkAdapter.MessageFetcherListener {

    /**
     * Log tag for socket subscribe failures.
     */
    private static String BASE_MESSAGING_FRAGMENT = "BaseMessagingFragment";
    protected static final int VERTICAL_ITEM_SPACE = 20;
    protected Context mContext;
    protected int mBeginIndex;
    /**
     * Stays -1 unless the arguments contain endIndex.
     */
    protected int mEndIndex = -1;
    protected MessageComposeLayout mMessageComposeLayout;
    protected boolean isMember = false;
    protected int memberCount;
    protected String mRoomTitle;
    protected String mRoomId;
    protected User mSender;
    protected Cursor mCursor;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    protected int mPrimaryColor;
    private NoNetworkConnectionFragment mNetworkErrorFragment;
    private BroadcastReceiver mNetworkStateReceiver;
    /**
     * Created with the fragment, so the polling runnable runs on the thread that built it.
     */
    private final Handler mPollFallbackHandler = new Handler();
    protected WebSocketRequest mRequest;
    /**
     * Milliseconds, so polling and the delayed restart both use 15 seconds.
     */
    private static final long POLLING_INTERVAL=15000l;
    protected boolean mShouldJoinChannel;
    /**
     * Set to true only when a room id exists at view creation; onResume subscribes to the socket
     * only when it is true.
     */
    protected boolean isRoomOpen = false;
    /**
     * Drives the sync spinner: triggerDataSync and each poll set it, and messageFetchEvent clears
     * it.
     */
    protected boolean isFetchingMessages = false;
    protected MenuItem mSyncMenuItem;

    protected NetworkConnectivityManager connectivityManager;
    @Inject
    MessagingManager mChannelCache;

    @Inject
    WebSocketManager mWebSocketManager;

    private static final long WEB_SOCKET_MAX_RETRY_COUNT=10;
    /**
     * Counts the resubscribes since the last opened event; compared with
     * WEB_SOCKET_MAX_RETRY_COUNT on every close.
     */
    private int mWebSocketRetryCount = 0;

    private ChannelRoomNetworkAdapter mChannelRoomNetworkAdapter;
    // Polls the room for messages when the web socket could not be reopened
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            ChannelRoomNetworkAdapter channelRoomNetworkAdapter = new ChannelRoomNetworkAdapter();
            List<Integer> roomIdList = new ArrayList<Integer>();
            // getRoomId must be numeric here, or parseInt throws a NumberFormatException.
            roomIdList.add(Integer.parseInt(getRoomId()));
            channelRoomNetworkAdapter.fetchMessages(roomIdList);
            isFetchingMessages = true;
            // Reposting itself keeps the loop running until removeCallbacks is called on an opened
            // socket or in onDestroy.
            mPollFallbackHandler.postDelayed(runnable, POLLING_INTERVAL);
        }
    };

    protected abstract String getRoomId();
    protected abstract void refreshCursorLoader();

    /**
     * Delivered by EventBus, which this fragment registers with in onCreate and unregisters from
     * in onDestroy.
     */
    public void onEvent(WebSocketEvent sockEvent)
    {
        if(sockEvent.getState() == WebSocketManager.WebSocketEvents.WEB_SOCKET_CLOSED){
            // Every close after the limit restarts the single self-rescheduling polling loop.
            if (mWebSocketRetryCount >= WEB_SOCKET_MAX_RETRY_COUNT ) {
                if(mPollFallbackHandler != null)
                {
                    // Removing before posting keeps at most one pending copy of the runnable.
                    mPollFallbackHandler.removeCallbacks(runnable);
                    mPollFallbackHandler.postDelayed(runnable, POLLING_INTERVAL);
                }
            }
            else {
                try {
                    mWebSocketManager.subscribe(mRequest);
                    // Counted only when subscribe does not throw. After ten successful
                    // resubscribes the count is 10, so the next close starts polling instead.
                    mWebSocketRetryCount++;
                }
                catch (Exception ex)
                {
                    DDLog.e(BASE_MESSAGING_FRAGMENT, ex.toString(), ex);
                }
            }
        }
         else if(  sockEvent.getState() == WebSocketManager.WebSocketEvents.WEB_SOCKET_OPENED ){
            // A successful open restores the full retry budget and ends any polling.
            mWebSocketRetryCount = 0;
            mPollFallbackHandler.removeCallbacks(runnable);
        }
    }

    public void onEvent(ChannelEvents.DisabledRoomEvent disabledRoomEvent){
        new AlertDialog.Builder(mContext).setTitle(getString(R.string.channels))
                .setMessage(getString(R.string.disabled_channel_post_error))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing from both the button and the dismiss listener closes the
                        // screen however the dialog goes away.
                        getActivity().finish();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.direct_messaging_view, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.chat_view_messages);

        mLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws adapter position 0 at the bottom of the list.
        mLayoutManager.setReverseLayout(true);

        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        mRecyclerView.setLayoutManager(mLayoutManager);

        // With no room id but a known sender, a direct message room is requested; isRoomOpen stays
        // false, so onResume does not subscribe. With neither a room id nor a sender, nothing
        // happens.
        if (StringUtils.isEmpty(getRoomId()) && mSender != null) {
            // No room yet: open a direct message room with the sender
            mChannelCache.openDMRoom(mSender);
        } else if(StringUtils.isNotEmpty(getRoomId())){
            isRoomOpen = true;
        }

        mMessageComposeLayout = (MessageComposeLayout) rootView.findViewById(R.id.message_compose_layout);
        mNetworkErrorFragment = new NoNetworkConnectionFragment();
        // Replaced each time the view is created, so the network error fragment reference always
        // matches the current view.
        getChildFragmentManager().beginTransaction().replace(R.id.no_network_error_frame, mNetworkErrorFragment).commit();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before onCreateView, which uses mChannelCache.
        WelreTorApplication.getInstance().inject(this);
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        getIntentArguments(args);
        mNetworkStateReceiver = new NetworkStateReceiver(this);
        // Uses the mContext set in onAttach; onDestroy unregisters the same receiver.
        mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        mContext = act;
        mPrimaryColor = UIUtils.getPrimaryColor(act);
        connectivityManager = WelreTorApplication.getInstance().getConnectivityManager();
    }


    @Override
    public void onReceive(boolean  state)
    {
        // true hides the no-network frame and false shows it.
        if (state){
            hideNetworkErrorFrame();
        }
        else{
            showNetworkErrorFrame();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mChannelRoomNetworkAdapter != null)
        {
            // Cleans the adapter created by the latest triggerDataSync, if any.
            mChannelRoomNetworkAdapter.clean();
        }
        ChannelStateManager.removeActiveRoomId(mContext);
        // Clearing the active room and closing the socket on pause pairs with onResume setting
        // them up again.
        mWebSocketManager.closeSocket();
        mMessageComposeLayout.saveState();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops a pending poll so the runnable does not run after the fragment is destroyed.
        mPollFallbackHandler.removeCallbacks(runnable);
        ChannelStateManager.removeActiveRoomId(mContext);
        if (mNetworkStateReceiver != null) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackRoomViewing();
        if(isRoomOpen) {
            setupWebSocket();
            mMessageComposeLayout.setIsRoomOpen(isRoomOpen);
        }
    }

    @Override
    public boolean onBackButtonPressed(int index) {
        // The room id must be numeric for parseInt.
        if (StringUtils.isNotEmpty(getRoomId())) {
            MetricBuilder.create().setMetricType("action")
                    .setIdentifier("chatButton")
                    .addMetadata("ChannelId", Integer.parseInt(getRoomId()))
                    .addMetadata("Type", "back")
                    .track();
        }
        return super.onBackButtonPressed(index);
    }

    protected void trackRoomViewing() {

        // Reads the mRoomId field rather than getRoomId, and skips the metric when it is empty.
        if(StringUtils.isNotEmpty(mRoomId)) {
            MetricBuilder.create().setMetricType("view")
                    .setIdentifier("chat")
                    .addMetadata("ChannelId", Integer.parseInt(mRoomId))
                    .track();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_room_menu, menu);
        mSyncMenuItem = menu.findItem(R.id.menu_syncing);
        mSyncMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

        // The spinner is hidden only for an open room that is not fetching; otherwise it keeps the
        // visibility set in the menu resource.
        if(isRoomOpen && !isFetchingMessages){
            mSyncMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void messageFetchEvent() {
        // Called by ChannelRoomNetworkAdapter when a fetch finishes; the spinner is hidden only if
        // the menu has been created.
        isFetchingMessages = false;
        if ((mSyncMenuItem != null) && (mSyncMenuItem.isVisible())) {
            mSyncMenuItem.setVisible(false);
        }
    }

    private void getIntentArguments(Bundle args) {
        // args must be non-null. beginIndex becomes 0 when the key is absent, and each other field
        // keeps its initial value when its key is missing.
        mBeginIndex = args.getInt("beginIndex");
        if (args.containsKey("endIndex")) {
            mEndIndex = args.getInt("endIndex");
        }
        if (args.containsKey("sender")) {
            mSender = (User) args.getSerializable("sender");
        }
        if (args.containsKey("hasJoined")) {
            isMember = args.getBoolean("hasJoined");
        }
        if (args.containsKey("memberCount")) {
            memberCount = args.getInt("memberCount");
        }
        if (args.containsKey("shouldJoin")) {
            mShouldJoinChannel = args.getBoolean("shouldJoin");
        }

    }

    /**
     * Adds the same bottom offset to every item; the value is applied directly as pixels.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mVerticalSpaceHeight;

        public VerticalSpaceItemDecoration(int mVerticalSpaceHeight) {
            this.mVerticalSpaceHeight = mVerticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = mVerticalSpaceHeight;
        }
    }

    protected void triggerDataSync(Room mRoom) {
        isFetchingMessages = true;
        // Replaces any earlier adapter, so onPause cleans only the most recent one.
        mChannelRoomNetworkAdapter = new ChannelRoomNetworkAdapter(null, null, this);
        mChannelRoomNetworkAdapter.getNewMessages(mRoom);
    }

    protected void setupWebSocket() {
        // mark this room as the active one
        ChannelStateManager.setActiveRoomId(mContext, getRoomId());
        mRequest = new WebSocketRequest();
        mRequest.mType = WebSocketManager.WebSocketSubscriptionType.CHAT;
        // The room id is sent as an int, so it must be numeric.
        mRequest.args = Integer.parseInt(getRoomId());
        try {
            mWebSocketManager.subscribe(mRequest);
        }
        catch (Exception ex)
        {
            // A failed subscribe is only logged here and does not count toward the retry limit.
            DDLog.e(BASE_MESSAGING_FRAGMENT, ex.toString(), ex);
        }
    }

    private void showNetworkErrorFrame(){
        if( mNetworkErrorFragment != null ){
            mNetworkErrorFragment.showNoNetworkErrorFrame();
        }
    }

    private void hideNetworkErrorFrame(){
        if( mNetworkErrorFragment != null ){
            mNetworkErrorFragment.hideNoNetworkErrorFrame();
        }
    }

}
