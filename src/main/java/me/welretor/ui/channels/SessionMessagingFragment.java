/*
 * Shows the chat of the channel tied to a session item, found by item id rather than room id. One
 * fragment runs two loaders. It starts with the mapping loader, which finds the room id, runs
 * setup once, then switches the loader id to the parent's message loader and restarts. Each resume
 * also asks the channel cache for the session channel; onEvent takes the returned room to set the
 * id and membership and start a data sync.
 */
package me.welretor.ui.channels;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.tables.channnel.SessionRoomMappingTable;
import me.welretor.events.ChannelEvents;
import me.welretor.ui.agenda.details.FragmentLifecycleListener;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class SessionMessagingFragment extends ChannelMessagingFragment implements FragmentLifecycleListener {
    
    public static final String ARG_ITEMID = "itemId";
    /**
     * Id of the item-to-room mapping loader; onLoadFinished switches away from it once a mapping
     * row is found.
     */
    private static final int MESSAGING_SESSION_CHANNEL_LOADER_ID = 1;
    /**
     * True from each resume until onEvent runs; read when the options menu is built to decide
     * whether the sync spinner shows.
     */
    private boolean fetchingSessionChannel;
    private String mItemId;

    /**
     * Stored in onAttach for the online check in setup.
     */
    private Context mContext;

    /**
     * Makes setup run only once per instance, even if the mapping loader delivers more than once.
     */
    private boolean isSetUpDone;


    public static SessionMessagingFragment newInstance(@NonNull String itemId) {
        SessionMessagingFragment fragment = new SessionMessagingFragment();
        Bundle args = new Bundle();
        args.putString(SessionMessagingFragment.ARG_ITEMID, itemId);
        fragment.setArguments(args);
        // Set directly on the new instance before it is attached.
        fragment.mRoomType = "SESSION";
        return fragment;

    }

    /**
     * On success the event's room replaces mRoomId and isMember, then a data sync starts. On
     * failure a long toast is shown and mRoomId keeps any value from the mapping loader.
     */
    public void onEvent(ChannelEvents.SessionChannelEvent sessionChannelEvent) {
        fetchingSessionChannel = false;
        if (sessionChannelEvent.isSuccess()) {
            Room room = sessionChannelEvent.getRoom();
            mRoomId = room.getId();
            isMember = room.isMember();
            triggerDataSync(room);
        } else {
            Toast.makeText(getActivity(), R.string.room_creation_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void trackRoomViewing() {

        // Counted only while visible and once a room id is known. The id is parsed as an int,
        // which holds for the Integer.toString value written by the mapping loader.
        if (isVisible() && StringUtils.isNotEmpty(mRoomId)) {
            MetricBuilder metricBuilder = MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("chat")
                    .addMetadata("ChannelId", Integer.parseInt(mRoomId))
                    .addMetadata("ItemId", mItemId);

            metricBuilder.track();

        }
    }

    @Override
    public void onPauseFragment() {
        // Hides the keyboard when the host reports that this fragment is paused.
        mMessageComposeLayout.dismissKeyboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item id must be read here because onCreateView and the mapping query both use it.
        getIntentArguments();
        setLoaderId(MESSAGING_SESSION_CHANNEL_LOADER_ID);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's onCreateView creates mAdapter, so the item id can only be set after that
        // call.
        mAdapter.setItemId(mItemId);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks again on every resume and sets fetchingSessionChannel until onEvent clears it.
        handleSessionChannels(mItemId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Any id other than the two handled below gets null.
        Loader<Cursor> loader = null;
        if (loaderId == MESSAGING_SESSION_CHANNEL_LOADER_ID) {
            loader =  new CursorLoader(getActivity(), SessionRoomMappingTable.buildRoomForItemIdUri(mItemId), UtilCursor.ISessionRoomQuery.PROJECTION, null, null, null);
        }
        else if ( loaderId == 1955) {
            // The parent's message loader, which onLoadFinished switches to.
            loader =  super.onCreateLoader(loaderId,bundle);
        }
        return loader;
    }

    @Override
    protected void refreshCursorLoader() {
        // Restarts whichever loader id is current, so after the switch it runs the parent's loader
        // instead of the mapping one.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if ( loader.getId() == MESSAGING_SESSION_CHANNEL_LOADER_ID ) {
            if (data != null && data.moveToFirst()) {
                // Column 2 of the mapping projection holds the room id. Membership comes from the
                // cached room when one exists; otherwise isMember keeps its value.
                mRoomId = Integer.toString(data.getInt(2));
                if (StringUtils.isNotEmpty(mRoomId)) {
                    if (mChannelCache.getRoomForId(mRoomId)!=null) {
                        isMember = mChannelCache.getRoomForId(mRoomId).isMember();
                    }
                    setup();
                }
                // switch over to the room's message loader
                setLoaderId(1955);
                // With no mapping row nothing switches, and the mapping loader stays current.
                refreshCursorLoader();
            }
        } else if (loader.getId() == 1955) {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_room_menu, menu);
        mSyncMenuItem = menu.findItem(R.id.menu_syncing);
        mSyncMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

        // The spinner shows while the session channel is being fetched and is hidden once the room
        // is open and no messages are loading; otherwise its visibility is left unchanged.
        if (fetchingSessionChannel) {
            if (mSyncMenuItem != null && !mSyncMenuItem.isVisible()) {
                mSyncMenuItem.setVisible(true);
            }
        } else if (isRoomOpen && !isFetchingMessages) {
            mSyncMenuItem.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restart rather than init, so the query for the current loader id reruns each time the
        // activity is created.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    /**
     * Opens the room from index 0, starts the web socket and sets up the compose layout as a
     * SESSION room, with the current online state and membership. Later calls do nothing.
     */
    private synchronized void setup() {
        if(!isSetUpDone) {
            mBeginIndex = 0;
            isRoomOpen = true;
            setupWebSocket();
            mMessageComposeLayout.setInfo(mRoomId, "SESSION", connectivityManager.isOnline(mContext), null, isRoomOpen,isMember);
            mMessageComposeLayout.setSendButtonState();
            isSetUpDone = true;
            mMessageComposeLayout.setItemId(mItemId);
        }
    }

    private void handleSessionChannels(String itemId) {
        fetchingSessionChannel = true;
        mChannelCache.getSessionChannel(itemId);
    }

    private void getIntentArguments() {

        Bundle bundle = getArguments();
        // mItemId stays null when the key is absent; getArguments must be non-null, which
        // newInstance ensures.
        if (bundle.containsKey(ARG_ITEMID)) {
            mItemId = bundle.getString(ARG_ITEMID);
        }


    }
}
