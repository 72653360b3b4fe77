/*
 * Shows one direct-message conversation, reading messages for the room from MessageTable through a
 * CursorLoader sorted by message_index descending into a BaseChatAdapter. onCreate reads the room
 * id from the arguments, onCreateView wires the adapter and compose layout, and onActivityCreated
 * starts the loader and a sync for the cached room. A successful RoomCreationEvent switches the
 * fragment to the new room and reloads it. Each non-empty load records the newest message index as
 * the room's latest and last received message.
 */
package me.welretor.ui.channels;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.welretor.ChannelStateManager;
import me.welretor.R;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.events.ChannelEvents;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;

public class DirectMessagingFragment extends BaseMessagingFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int DIRECT_MESSAGING_CHAT_LOADER_ID = 1952;
    protected BaseChatAdapter mAdapter;

    /**
     * Leaves no "endIndex" key in the arguments.
     */
    public static DirectMessagingFragment newInstance(@NonNull String roomId, int beginIndex, @NonNull User sender) {
        DirectMessagingFragment fragment = new DirectMessagingFragment();
        Bundle args = new Bundle();
        args.putString("roomId", roomId);
        args.putInt("beginIndex", beginIndex);
        args.putSerializable("sender", sender);
        fragment.setArguments(args);

        return fragment;
    }

    public static DirectMessagingFragment newInstance(@NonNull String roomId, int beginIndex, int endIndex, @NonNull User sender) {
        DirectMessagingFragment fragment = new DirectMessagingFragment();
        Bundle args = new Bundle();
        args.putString("roomId", roomId);
        args.putInt("beginIndex", beginIndex);
        args.putInt("endIndex", endIndex);
        args.putSerializable("sender", sender);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The new id is stored before setupWebSocket and setRoomId(getRoomId()) so both use the
     * created room. A failed creation only shows a toast and leaves the room state unchanged.
     */
    public void onEvent(ChannelEvents.RoomCreationEvent roomCreationEvent) {
        if (roomCreationEvent.isSuccess()) {
            // Room creation is success.
            mRoomId = roomCreationEvent.getRoomId();
            isRoomOpen = true;

            if (mSyncMenuItem != null) {
                mSyncMenuItem.setVisible(false);
            }

            setupWebSocket();
            mMessageComposeLayout.setRoomId(getRoomId());
            mMessageComposeLayout.setIsRoomOpen(isRoomOpen);
            refreshCursorLoader();
        } else {
            // Room Creation Fail.

            Toast.makeText(mContext, R.string.room_creation_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void messageFetchEvent() {
        super.messageFetchEvent();

        // A fetch that ends while the fragment is hidden does not reload the cursor.
        if (isVisible()) {
            getLoaderManager().restartLoader(DIRECT_MESSAGING_CHAT_LOADER_ID, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mAdapter = new BaseChatAdapter(mContext, mCursor, mSender);

        mRecyclerView.setAdapter(mAdapter);

        // Network availability is read once here, when the view is created.
        mMessageComposeLayout.setInfo(mRoomId,
                                      "GROUP", // type
                                      connectivityManager.isOnline(mContext), // isNetworkAvailable
                                      mSender, // sender
                                      isRoomOpen, // isRoomOpen
                                      false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle(mSender.createFullUserNameString());

        getLoaderManager().restartLoader(DIRECT_MESSAGING_CHAT_LOADER_ID, null, this);

        // The sync uses whatever room the cache holds for the current id.
        triggerDataSync(mChannelCache.getRoomForId(getRoomId()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntentArguments();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == DIRECT_MESSAGING_CHAT_LOADER_ID) {
            // The newest message comes first because of the descending sort, so the first row
            // holds the highest index.
            CursorLoader cursorLoader = new CursorLoader(getActivity(),
                    MessageTable.buildMessagingUri(mRoomId, mBeginIndex, mEndIndex, 0),
                    UtilCursor.IMessageBlockedUserQuery.PROJECTION, null, null, "message_index DESC ");

            return cursorLoader;
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mCursor = data;
        // Every result is swapped in, an empty one too: the loader closes the cursor before it.
        mAdapter.swapCursor(data);

        // moveToFirst is false for an empty cursor, so an empty room records no index and does not
        // scroll.
        if (mCursor != null && mCursor.moveToFirst()) {
            // column 2 holds the message index
            ChannelStateManager.setLatestMessageForRoomId(mContext, mRoomId, mCursor.getInt(2));
            ChannelStateManager.setLastReceivedMessageForRoomId(mContext, mRoomId, mCursor.getInt(2));

            // Position 0 is the newest message because of the descending sort order.
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // References are dropped so neither the fragment nor the adapter keeps using a cursor that
        // the loader is releasing.
        mCursor = null;
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    protected void refreshCursorLoader() {
        getLoaderManager().restartLoader(DIRECT_MESSAGING_CHAT_LOADER_ID, null, this);
    }

    @Override
    protected String getRoomId() {
        return mRoomId;
    }

    /**
     * Arguments must be set, as newInstance does; roomTitle is read only when its key is present,
     * and neither factory sets it.
     */
    private void getIntentArguments() {
        Bundle args = getArguments();
        mRoomId = args.getString("roomId");

        if (args.containsKey("roomTitle")) {
            mRoomTitle = args.getString("roomTitle");
        }
    }
}
