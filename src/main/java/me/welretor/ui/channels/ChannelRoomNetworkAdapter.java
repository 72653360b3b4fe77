/*
 * Room, blocked-user and message fetches each send a ChannelService request whose callback turns
 * the returned list into one batch through RemoteContentHandler, applies it under the provider
 * authority and notifies the affected table URIs so loaders reload. Message fetches begin one past
 * the highest index already stored for the room, so only newer messages are asked for.
 * getChannelUsers scans a message cursor for authors with no local name and passes the new ids to
 * fetchUsers. The static sRequestedUserIds set is shared by every instance, so an author is asked
 * for at most once per process unless a request for it fails. Each listener may be null, and every
 * notification checks for that first.
 */
package me.welretor.ui.channels;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.dao.RoomDAO;
import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Fetches rooms, blocked users, messages and message authors from the server and writes them to
 * the local tables; the screens read those tables through their loaders and hear back through the
 * listener interfaces. clean() drops the listeners so a paused screen gets no more callbacks.
 */
public class ChannelRoomNetworkAdapter {
    private static final String TAG = LogUtils.getTag(ChannelRoomNetworkAdapter.class);

    /**
     * Told true when a room sync starts and false when it has ended, stored or failed.
     */
    public interface ChannelFetcherListener {
        void channelFetchEvent(boolean isLoadingChannels);
    }

    public interface UserFetcherListener {
        void userFetchEvent();
    }

    public interface MessageFetcherListener {
        void messageFetchEvent();
    }

    /**
     * User ids already asked for in this process, so a message list does not ask for the same
     * author twice.
     */
    private static Set<String> sRequestedUserIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set by the inject call in the constructor; every fetch method goes through it.
     */
    @Inject
    ChannelService mChannelService;

    /**
     * Any of the three listeners may be null, from the no-argument constructor or after clean();
     * the notify helpers check before calling.
     */
    private ChannelFetcherListener mChannelFetcherListener;
    private UserFetcherListener mUserFetcherListener;
    private MessageFetcherListener mMessageFetcherListener;

    public ChannelRoomNetworkAdapter() {
        this(null, null, null);
    }

    public ChannelRoomNetworkAdapter(ChannelFetcherListener channelFetcherListener, UserFetcherListener userFetcherListener, MessageFetcherListener messageFetcherListener) {
        mChannelFetcherListener = channelFetcherListener;
        mUserFetcherListener = userFetcherListener;
        mMessageFetcherListener = messageFetcherListener;
        // Injection runs after the listeners are stored; until it has run, mChannelService is null
        // and a fetch would throw.
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * Requests already in flight still complete and still write to the tables; only the callbacks
     * to the screen are dropped.
     */
    public void clean() {
        mChannelFetcherListener = null;
        mUserFetcherListener = null;
        mMessageFetcherListener = null;
    }

    /**
     * The listener hears true before the request and false exactly once afterwards: after storing,
     * after a null value, after a failed batch, or on a network error.
     */
    public void fetchRooms() {
        notifyChannelFetch(true);
        mChannelService.getRooms(new NetworkRequestCallBack<List<Room>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Room>> response) {
                List<Room> rooms = response.getValue();
                if (rooms != null) {
                    try {
                        ContentResolver resolver = WelreTorApplication.getInstance().getContentResolver();
                        // applyBatch needs an ArrayList, so the parsed list is cast; a list of
                        // another kind would throw ClassCastException, which the catch below logs.
                        resolver.applyBatch(getAuthority(), (ArrayList) new RemoteContentHandler().parseRooms(rooms));
                        // Both the room and the room-user URIs are notified, so loaders observing
                        // either table reload.
                        resolver.notifyChange(RoomTable.CONTENT_URI, null);
                        resolver.notifyChange(RoomUserTable.CONTENT_URI, null);
                    } catch (Exception e) {
                        // A failed batch is only logged; the false notification below still runs,
                        // so the screen stops loading.
                        DDLog.e(TAG, e.toString(), e);
                    }
                }
                notifyChannelFetch(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                notifyChannelFetch(false);
            }
        });
    }

    public void fetchBlockedUsers() {
        // No listener is told here and errors take the callback's default handling; a null or
        // empty list writes nothing, so the stored blocked users stay unchanged.
        mChannelService.getBlockedUsers(new NetworkRequestCallBack<List<ChannelBlockedUser>>() {
            @Override
            protected void handleResponse(ApiResponse<List<ChannelBlockedUser>> response) {
                List<ChannelBlockedUser> blockedUsers = response.getValue();
                if (blockedUsers != null && !blockedUsers.isEmpty()) {
                    try {
                        ContentResolver resolver = WelreTorApplication.getInstance().getContentResolver();
                        resolver.applyBatch(getAuthority(), (ArrayList) new RemoteContentHandler().parseBlockedUsers(blockedUsers));
                        resolver.notifyChange(ChannelBlockUserTable.CONTENT_URI, null);
                    } catch (Exception e) {
                        DDLog.e(TAG, e.toString(), e);
                    }
                }
            }

        });
    }

    /**
     * Asks the server for each user; a user it returns is stored by the request and the listener
     * is told, a failure is only logged.
     */
    public void fetchUsers(List<String> userIds) {
        for (final String userId : userIds) {
            // Each id gets its own request, and the receiver's Handler is on the main looper, so
            // onReceiveResult and the listener run on the main thread.
            ServerApi.getUserById(userId, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Result code 3 tells the listener to reload, and code 2 is logged and retried
                    // later; any other code is ignored.
                    if (resultCode == 3) {
                        if (mUserFetcherListener != null) {
                            mUserFetcherListener.userFetchEvent();
                        }
                    } else if (resultCode == 2) {
                        DDLog.e(TAG, "Unable to fetch user " + userId);
                        // Dropping the id from the shared set lets a later getChannelUsers scan
                        // ask for this user again.
                        sRequestedUserIds.remove(userId);
                    }
                }
            });
        }
    }

    /**
     * Reads the authors of a loaded message cursor and fetches those that have no local user row.
     * The cursor's position is put back as it was.
     */
    public void getChannelUsers(Cursor cursor) {
        // A null or closed cursor is left alone, and no request is made.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // The caller may be positioned on a row; walking the cursor moves it, so the position is
        // saved first and restored below.
        int position = cursor.getPosition();
        List<String> userIds = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String userId = cursor.getString(UtilCursor.IChannelMessageBlockedUserQuery.USER_ID);
                // A row qualifies only when its first name is null and its user id is non-null and
                // not yet listed. sRequestedUserIds.add returns false for an id asked for earlier,
                // so the id is skipped. For authors A, A and B where only B has a name, the list
                // is just [A].
                if (cursor.isNull(UtilCursor.IChannelMessageBlockedUserQuery.FIRST_NAME) && userId != null
                        && !userIds.contains(userId) && sRequestedUserIds.add(userId)) {
                    userIds.add(userId);
                }
            } while (cursor.moveToNext());
        }
        // Restores the saved position, including -1 when the cursor had not been moved yet.
        cursor.moveToPosition(position);
        if (!userIds.isEmpty()) {
            fetchUsers(userIds);
        }
    }

    /**
     * Fetches the messages of a room that come after the newest one stored locally.
     */
    public void getNewMessages(Room room) {
        // A null room still notifies the listener, so a screen waiting on it is not left loading.
        if (room == null) {
            notifyMessageFetch();
            return;
        }
        fetchMessages(room.getId());
    }

    /**
     * One request per room, so the listener is told once for each room id.
     */
    public void fetchMessages(List<Integer> roomIds) {
        for (Integer roomId : roomIds) {
            fetchMessages(Integer.toString(roomId));
        }
    }

    private void fetchMessages(final String roomId) {
        // The index is read synchronously on the calling thread. With the highest local index 41
        // the request starts at 42; with no local messages, -1 + 1 gives 0.
        final int beginIndex = getLatestLocalIndex(roomId) + 1;
        // A non-numeric roomId throws NumberFormatException here, before any request is sent.
        mChannelService.getMessages(Integer.parseInt(roomId), beginIndex, new NetworkRequestCallBack<List<Message>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Message>> response) {
                List<Message> messages = response.getValue();
                // An empty or null list stores nothing, but the listener is still told.
                if (messages != null && !messages.isEmpty()) {
                    storeMessages(roomId, messages);
                }
                notifyMessageFetch();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                notifyMessageFetch();
            }
        });
    }

    /**
     * The caller passes only non-empty lists; get(0) would throw on an empty one.
     */
    private void storeMessages(String roomId, List<Message> messages) {
        // The latest message is the one with the highest index, not the first in the list. For
        // indices 5, 7 and 6 it is 7.
        Message latest = messages.get(0);
        for (Message message : messages) {
            if (message.getIndex() > latest.getIndex()) {
                latest = message;
            }
        }
        try {
            ContentResolver resolver = WelreTorApplication.getInstance().getContentResolver();
            ArrayList batch = (ArrayList) new RemoteContentHandler().parseMessages(messages);
            RoomDAO roomDAO = new RoomDAO();
            // The room's last-message and count updates join the message inserts in one batch, so
            // all of them are applied in a single applyBatch call.
            batch.addAll(roomDAO.updateLastMessage(roomId, latest));
            batch.addAll(roomDAO.updateRoomCount(roomId, latest.getIndex()));
            resolver.applyBatch(getAuthority(), batch);
            // The message and room tables are both notified: the first gets new rows, the second a
            // new last message and count.
            resolver.notifyChange(MessageTable.CONTENT_URI, null);
            resolver.notifyChange(RoomTable.CONTENT_URI, null);
        } catch (Exception e) {
            DDLog.e(TAG, e.toString(), e);
        }
    }

    /**
     * The highest message index stored for the room, or -1 when it has none.
     */
    private int getLatestLocalIndex(String roomId) {
        int index = -1;
        // Only the first row under MessageTable.DEFAULT_SORT is read. The cursor is closed in
        // finally even if reading it throws.
        Cursor cursor = WelreTorApplication.getInstance().getContentResolver().query(MessageTable.buildMessageForRoomIdUri(roomId),
                new String[]{MessageTable.MessageColumns.INDEX}, null, null, MessageTable.DEFAULT_SORT);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    index = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return index;
    }

    private void notifyChannelFetch(boolean isLoading) {
        if (mChannelFetcherListener != null) {
            mChannelFetcherListener.channelFetchEvent(isLoading);
        }
    }

    private void notifyMessageFetch() {
        if (mMessageFetcherListener != null) {
            mMessageFetcherListener.messageFetchEvent();
        }
    }

    /**
     * The authority is read from resources on each call; every batch in this class is applied
     * under it.
     */
    private static String getAuthority() {
        return WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority);
    }
}
