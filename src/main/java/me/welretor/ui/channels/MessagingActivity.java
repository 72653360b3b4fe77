/*
 * Hosts either a direct-message or a channel messaging fragment, depending on the intent action
 * set by one of the static intent factories. onCreate reads the room id, creates the network
 * adapter and branches on the action. Channel intents open the channel fragment at once, or after
 * room details come from the messaging manager, the network or the local database. Push intents
 * make sure a local room row exists and load the sender before opening the direct fragment. Two
 * flags, set from separate async callbacks, control that last step through
 * onDataFetchEventCompleted, and the network adapter is cleaned on every pause.
 */
package me.welretor.ui.channels;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.dao.DDAsyncQueryHandler;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

public class MessagingActivity extends BaseFragmentActivity implements ChannelRoomNetworkAdapter.UserFetcherListener, ChannelRoomNetworkAdapter.ChannelFetcherListener {
    public static final String TAG = "MessagingActivity";
    public static final String ARG_USERID = "userId";
    public static final String ARG_MESSGAE_COUNT = "messageCount";
    public static final String ARG_ROOM_ID = "roomId";
    public static final String ARG_BEGIN_INDEX = "beginIndex";
    public static final String ARG_SENDER = "sender";

    public static final String ARG_ROOM_TITLE = "roomTitle";
    public static final String ARG_JOINED_TOPIC_CHANNEL = "hasJoined";
    public static final String ARG_TOPIC_CHANNEL_MEMBER_COUNT = "memberCount";
    public static final String ARG_SHOULD_JOIN_TOPIC_CHANNEL = "shouldJoin";
    public static final String ACTION_DIRECT_MESSAGING = "direct_messaging";
    public static final String ACTION_PUSH = "push";
    public static final String ACTION_CHANNEL = "channels";
    public static final String ACTION_CHANNEL_ROOM = "channels_room";
    /**
     * Read from the intent only on the direct-messaging path; on every other path it keeps its
     * default of 0 when handed to a fragment.
     */
    private int beginIndex;
    private String roomId;
    /**
     * Set only on the push path; fetchUser uses it as the key for both the local query and the
     * network fetch.
     */
    private String userId;
    private User mUser = null;
    /**
     * The direct fragment is added only once both are true; mRoomSaved comes from RoomInsertTask
     * or an existing room, mUserFetched from the local user query.
     */
    private boolean mRoomSaved,mUserFetched;
    /**
     * Shown on the push and room-fetch paths; dismissed when the push data is complete or the
     * channel fetch fails.
     */
    private ProgressDialog mProgressDialog;
    private ChannelRoomNetworkAdapter mNetworkAdapter;

    /**
     * These four are the channel fragment's arguments, filled from intent extras or by
     * setRoomDetails.
     */
    private String mRoomTitle;
    private boolean mIsMember;
    private int mMemberCount;
    private boolean mShouldJoin;
    /**
     * Null until WelreTorApplication.inject runs in onCreate, so every handler that uses it
     * must run after that call.
     */
    @Inject MessagingManager mMessagingManager;
    /**
     * The sender travels as a Serializable extra and is read back in handleDirectMessagingIntent,
     * so that path needs no user lookup.
     */
    public static Intent createIntentDirectMessaging(Context context, @NonNull String roomId, int beginIndex, @NonNull User sender) {
        Intent intent = new Intent(context, MessagingActivity.class);
        intent.putExtra(ARG_ROOM_ID, roomId);
        intent.putExtra(ARG_BEGIN_INDEX, beginIndex);
        intent.putExtra(ARG_SENDER, sender);
        intent.setAction(ACTION_DIRECT_MESSAGING);
        return intent;
    }

    /**
     * The user id is a string extra; if no GROUP room exists for it, handlePushIntent parses it as
     * an integer to make the new room's only member, and the message count becomes that room's
     * count.
     */
    public static Intent createIntentForPush(Context context, @NonNull String roomId, @NonNull String userId,@NonNull int messageCount) {
        Intent intent = new Intent(context, MessagingActivity.class);
        intent.putExtra(ARG_ROOM_ID, roomId);
        intent.putExtra(ARG_USERID, userId);
        intent.putExtra(ARG_MESSGAE_COUNT, messageCount);
        intent.setAction(ACTION_PUSH);
        return intent;
    }

    /**
     * Carries everything the channel fragment needs, so this path opens the fragment without any
     * lookup.
     */
    public static Intent createIntentChannel(Context context, @NonNull String roomId,@NonNull String roomName, int beginIndex, @NonNull boolean hasJoined, int memberCount, boolean shouldJoin) {
        Intent intent = new Intent(context, MessagingActivity.class);
        intent.putExtra(ARG_ROOM_ID, roomId);
        intent.putExtra(ARG_ROOM_TITLE,roomName);
        intent.putExtra(ARG_BEGIN_INDEX, beginIndex);
        intent.putExtra(ARG_JOINED_TOPIC_CHANNEL, hasJoined);
        intent.putExtra(ARG_TOPIC_CHANNEL_MEMBER_COUNT, memberCount);
        intent.putExtra(ARG_SHOULD_JOIN_TOPIC_CHANNEL,shouldJoin);
        intent.setAction(ACTION_CHANNEL);
        return intent;
    }

    /**
     * Only the room id is passed; the details come from MessagingManager, or from the network
     * followed by the local database.
     */
    public static Intent createIntentChannelRoom(Context context, @NonNull String roomId) {
        Intent intent = new Intent(context, MessagingActivity.class);
        intent.putExtra(ARG_ROOM_ID, roomId);
        intent.setAction(ACTION_CHANNEL_ROOM);
        return intent;
    }

    /**
     * Only the end of the fetch is handled here: the spinner is dismissed and the room is read from
     * the local database through fetchRoom. Its start does nothing in this method. It takes the
     * same lock as onDataFetchEventCompleted.
     */
    @Override
    public synchronized void channelFetchEvent(boolean isLoadingChannels) {
        if (!isLoadingChannels) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            fetchRoom();
        }
    }

    /**
     * The null check covers an intent without an action, where onCreate never creates the adapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mNetworkAdapter != null) {
            mNetworkAdapter.clean();
        }
    }

    /**
     * Reruns the local user query instead of taking a result directly, so mUser is always built
     * from a database row.
     */
    @Override
    public void userFetchEvent() {
        fetchUser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the action handlers, which call mMessagingManager.
        WelreTorApplication.getInstance().inject(this);
        Intent intent = getIntent();
        // Without an action, no fragment is ever added.
        if (intent != null && null != intent.getAction()) {
            roomId = intent.getStringExtra(ARG_ROOM_ID);

            // Created before the switch because the push and channel-room handlers use it right
            // away.
            mNetworkAdapter = new ChannelRoomNetworkAdapter(this, this, null);
            switch (intent.getAction()){
                case ACTION_PUSH:
                    handlePushIntent(intent);
                    break;
                case ACTION_CHANNEL:
                    handleChannelIntent(intent);
                    break;
                case ACTION_DIRECT_MESSAGING:
                    handleDirectMessagingIntent(intent);
                    break;
                case ACTION_CHANNEL_ROOM:
                    handleChannelRoomIntent();
                    break;
                default:
                    DDLog.e(TAG,"Missing action for directmessaging");
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void handleChannelIntent(Intent intent ) {
        // Missing extras default to: no title, not a member, 0 members, no join.
        mRoomTitle = intent.getStringExtra(ARG_ROOM_TITLE);
        mIsMember = intent.getBooleanExtra(ARG_JOINED_TOPIC_CHANNEL, false);
        mMemberCount = intent.getIntExtra(ARG_TOPIC_CHANNEL_MEMBER_COUNT, 0);
        mShouldJoin = intent.getBooleanExtra(ARG_SHOULD_JOIN_TOPIC_CHANNEL,false);
        startChannelMessagingFragment();
    }

    private void handleChannelRoomIntent() {
        // On a cache hit the fragment opens at once, with mShouldJoin false. On a miss the spinner
        // shows while rooms and blocked users are fetched, and the fetch's end arrives in
        // channelFetchEvent.
        Room room = mMessagingManager.getRoomForId(roomId);
        if (room != null) {
            setRoomDetails(room);
            startChannelMessagingFragment();
        } else {
            createProgressDialog();
            mNetworkAdapter.fetchRooms();
            mNetworkAdapter.fetchBlockedUsers();
        }
    }

    private void handleDirectMessagingIntent(Intent intent) {
        // Cast back from the Serializable extra written by createIntentDirectMessaging.
        mUser = (User) intent.getSerializableExtra(ARG_SENDER);
        beginIndex = intent.getIntExtra(MessagingActivity.ARG_BEGIN_INDEX, 0);
        startDirectMessagingFragment();
    }

    private void handlePushIntent(Intent intent) {
        ChannelStateManager.setNewMessageReceive(this,false);
        setFlockActionBarTitle(R.string.messages);
        createProgressDialog();
        userId = intent.getStringExtra(MessagingActivity.ARG_USERID);
        // Order matters. With an existing room, the check runs before fetchUser starts, so it
        // opens nothing yet. Example: the room exists, mRoomSaved becomes true, the check fails
        // because mUserFetched is false; later the query finds the user, both flags are true, and
        // the fragment is added.
        if (!mMessagingManager.roomExistsForUserId(userId, "GROUP")) {
            List<Integer> members = new ArrayList<>();
            members.add(Integer.parseInt(intent.getStringExtra(MessagingActivity.ARG_USERID)));
            // A GROUP room whose only member is the pushing user, stamped with the current time,
            // given the intent's room id and message count. It is written on a background thread.
            Room room = new Room("GROUP", null, members, Calendar.getInstance().getTime());
            room.setId(roomId);
            room.setCount(intent.getIntExtra(MessagingActivity.ARG_MESSGAE_COUNT, 0));
            new RoomInsertTask().execute(room);
        } else {
            mRoomSaved = true;
            onDataFetchEventCompleted();
        }
        // Runs alongside the insert; whichever callback finishes last opens the fragment.
        fetchUser();
    }

    /**
     * Queries the local user table by userId asynchronously. A row builds mUser and tries the
     * check; no row or a null cursor asks the network adapter instead. That fetch ends in
     * userFetchEvent, which calls this method again.
     */
    private void fetchUser() {
        DDAsyncQueryHandler asyncQueryHandler = new DDAsyncQueryHandler(this, new DDAsyncQueryHandler.AsyncQueryCallBack() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {

                if (null != cursor && cursor.moveToFirst()) {
                    mUser = User.createUserFromCursor(cursor);
                    mUserFetched = true;
                    onDataFetchEventCompleted();
                    cursor.close();
                } else {
                    if (null != cursor) {
                        cursor.close();
                    }
                    List<String> userIdToFetch = new ArrayList<>();
                    userIdToFetch.add(userId);
                    mNetworkAdapter.fetchUsers(userIdToFetch);
                }
            }

            @Override
            public void onInsertComplete(int token, Object cookie, Uri uri) {
            }
        });
        asyncQueryHandler.startQuery(0, null, UserTable.buildGetByUserId(userId), UtilCursor.IUserDetailsQuery.PROJECTION, null, null, null);
    }


    /**
     * Reads the room row by id from the local database. The first row sets the details and opens
     * the channel fragment; an empty or null cursor shows a short toast and adds no fragment.
     */
    private void fetchRoom (){
        DDAsyncQueryHandler asyncQueryHandler = new DDAsyncQueryHandler(this, new DDAsyncQueryHandler.AsyncQueryCallBack() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (null != cursor ) {
                    if(cursor.moveToFirst()) {
                        Room room = new Room(cursor);
                        setRoomDetails(room);
                        startChannelMessagingFragment();
                    } else{
                        Toast.makeText(MessagingActivity.this,getString(R.string.unable_to_get_data),Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                } else {
                    Toast.makeText(MessagingActivity.this,getString(R.string.unable_to_get_data),Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onInsertComplete(int token, Object cookie, Uri uri) {
            }
        });
        asyncQueryHandler.startQuery(0, null, RoomTable.buildRoomForIdUri(roomId), UtilCursor.IRoomQuery.PROJECTION, null, null, null);
    }

    /**
     * Cancelable, so the user can dismiss it with back while data loads; each call replaces the
     * field with a new dialog.
     */
    private void createProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.retrive_message_string));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * Called from RoomInsertTask, the existing-room branch and the user query callback. Only the
     * call that finds both flags true dismisses the spinner and adds the direct fragment.
     */
    private synchronized void onDataFetchEventCompleted() {
        if (mUserFetched && mRoomSaved) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            startDirectMessagingFragment();
        }
    }


    private void startDirectMessagingFragment() {
        DirectMessagingFragment currentInstance = DirectMessagingFragment.newInstance(roomId, beginIndex, mUser);
        // Uses add, not replace, and only while root_container holds no fragment, such as one
        // restored from saved state. The up arrow it enables is handled in onOptionsItemSelected
        // by finishing.
        if (getSupportFragmentManager().findFragmentById(R.id.root_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, currentInstance).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void startChannelMessagingFragment() {
        ChannelMessagingFragment currentInstance = ChannelMessagingFragment.newInstance(roomId,mRoomTitle, beginIndex,mIsMember,mMemberCount,mShouldJoin);
        if (getSupportFragmentManager().findFragmentById(R.id.root_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, currentInstance).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Writes one room to the content provider off the main thread. parseRooms turns the list into
     * provider operations, which are applied as one batch under the authority string from
     * resources. It succeeds only when there is one result per operation; each caught exception is
     * logged and gives false.
     */
    private class RoomInsertTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            Room room = (Room) params[0];
            List<Room> roomList = new ArrayList<>();
            roomList.add(room);
            try {
                ArrayList<ContentProviderOperation> batch = (ArrayList<ContentProviderOperation>) new RemoteContentHandler().parseRooms(roomList);
                ContentProviderResult[] result = WelreTorApplication.getInstance().getContentResolver().applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), batch);
                return result.length == batch.size();
            } catch (IOException e) {
                DDLog.e(TAG,e.toString(), e);
                return false;
            } catch (RemoteException e) {
                DDLog.e(TAG,e.toString(), e);
                return false;
            } catch (OperationApplicationException e) {
                DDLog.e(TAG,e.toString(), e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On false, mRoomSaved stays unset, so the direct fragment is not added from here and
            // the spinner stays until cancelled.
            if (result) {
                mRoomSaved = true;
                onDataFetchEventCompleted();
            }
        }
    }

    /**
     * mShouldJoin is forced to false on every path through here; a null room leaves all four
     * fields as they were.
     */
    private void setRoomDetails(Room room) {
        if (null != room) {
            mRoomTitle = room.getTitle();
            mIsMember = room.isMember();
            mMemberCount = room.getMemberCount();
            mShouldJoin = false;
        }
    }

}
