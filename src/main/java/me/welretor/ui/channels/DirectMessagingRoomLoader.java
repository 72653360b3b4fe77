package me.welretor.ui.channels;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.ChannelUnreadMessageHandler;
import me.welretor.util.DDLog;

public class DirectMessagingRoomLoader extends AsyncTaskLoader<List<DirectMessagingViewModel>> {
    /**
     * Shared by every loader instance, so an id is requested from the server at most once per
     * process. It is removed again only when the user turns out to be deleted.
     */
    private static Set<String> mUsersNetworkFetched = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private List<DirectMessagingViewModel> mDirectMessagingViewModels;

    private MessagingManager mMessagingManager;
    private Context mContext;
    private Loader.ForceLoadContentObserver mObserver;

    private Set<String> mDeletedUsers;
    private ChannelUnreadMessageHandler mUnreadMessageHandler;

    private Map<String, DirectMessagingViewModel.ChatUser> mChatUsersMap = new ConcurrentHashMap<>();

    public DirectMessagingRoomLoader(Context context, MessagingManager messagingManager) {
        super(context);
        mContext = context;
        mMessagingManager = messagingManager;
        mDeletedUsers = new CopyOnWriteArraySet<>();
        Set<String> storedDeletedUsers = ChannelStateManager.getDeletedUsers(WelreTorApplication.getInstance());
        if (storedDeletedUsers != null) {
            mDeletedUsers.addAll(storedDeletedUsers);
        }
        mUnreadMessageHandler = new ChannelUnreadMessageHandler(mContext);
    }

    @Override
    public List<DirectMessagingViewModel> loadInBackground() {
        final ContentResolver resolver = mContext.getContentResolver();
        List<DirectMessagingViewModel> directMessagingViewModels = getRoomList(resolver);
        List<DirectMessagingViewModel> directMessagingViewModelToRemove = new ArrayList<>();
        Set<String> userIdsToFetch = new HashSet<>();
        for (DirectMessagingViewModel directMessagingViewModel : directMessagingViewModels) {
            setLastMessage(resolver, directMessagingViewModel);
            if (directMessagingViewModel.lastMessage == null) {
                directMessagingViewModelToRemove.add(directMessagingViewModel);
            } else {
                if (directMessagingViewModel.userId != null) {
                    userIdsToFetch.add(directMessagingViewModel.userId);
                }
                directMessagingViewModel.unreadMessageCount = mUnreadMessageHandler.getUnreadMessage(directMessagingViewModel.roomId);
            }
        }

        directMessagingViewModels.removeAll(directMessagingViewModelToRemove);
        if (!userIdsToFetch.isEmpty()) {
            getAllUsers(userIdsToFetch, resolver);
            //Users found in the local DB are not fetched from the network, so they are never marked as deleted
            userIdsToFetch.removeAll(mChatUsersMap.keySet());
            if (mDeletedUsers != null)
                userIdsToFetch.removeAll(mDeletedUsers);
            fetchUsersFromNetwork(userIdsToFetch);
            // The network fetch is asynchronous. Users it returns show up through the user-table
            // observer and a later reload, not in this pass.
            setUserDetails(directMessagingViewModels);
        }

        // Deleted ids found by earlier network callbacks are persisted here. An empty or null set
        // is never written, so the stored set can grow but is not cleared by this loader.
        saveDeletedUserIds();

        // Rooms are ordered by the creation time of their last message, newest first. Every room
        // still in the list has a non-null last message, because rooms without one were removed
        // above.
        Collections.sort(directMessagingViewModels, Collections.<DirectMessagingViewModel>reverseOrder());
        return directMessagingViewModels;
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        super.onStopLoading();
        cancelLoad();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mDirectMessagingViewModels != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mDirectMessagingViewModels);
        }
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            // All four observers share one instance, and onReset unregisters that single instance. A
            // change to rooms, users, messages or blocks forces a reload.
            getContext().getContentResolver().registerContentObserver(RoomTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(UserTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(MessageTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(ChannelBlockUserTable.CONTENT_URI, true, mObserver);
        }
        // takeContentChanged must be evaluated first, because it also clears the pending-change
        // flag.
        if (takeContentChanged() || mDirectMessagingViewModels == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Release the loaded data.
        mDirectMessagingViewModels = null;

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<DirectMessagingViewModel> data) {
        // A Loader must not deliver  a result if it is reset.
        if (!isReset()) {
            // Store the current data in case it is needed later. The contract
            // for a loader states that onReset() must cause any references to
            // previously delivered data be released...this implementation
            // meets that requirement since it will always have the current
            // data available at the time onReset() is called, and the
            // superclass will take care of the rest.
            mDirectMessagingViewModels = data;

            // If the Loader has been started, go ahead and deliver the data
            // right away.  Note also that apps may retain instances of old
            // loaders after they have been reset:  this will fall back to
            // just storing the data away.
            if (isStarted()) {
                super.deliverResult(mDirectMessagingViewModels);
            }
        }
    }

    private void saveDeletedUserIds() {
        if (mDeletedUsers != null && !mDeletedUsers.isEmpty()) {
            ChannelStateManager.setDeletedUsers(WelreTorApplication.getInstance(), mDeletedUsers);
        }
    }

    private void setLastMessage(ContentResolver resolver, DirectMessagingViewModel directMessagingViewModel) {
        // Without a block record the cutoff is the current time, so the newest stored message
        // qualifies. With one, only messages from before the block time count.
        ChannelBlockedUser blockedUser = mMessagingManager.getBlockedUser(directMessagingViewModel.userId);
        long blockTime = new Date().getTime();
        if (blockedUser != null) {
            blockTime = blockedUser.getBlocking_time().getTime();
        }
        Message lastMessageFromMessageTable = getLatestUnblockedMessage(resolver, directMessagingViewModel.roomId, blockTime);
        if (lastMessageFromMessageTable != null) {
            // For an unblocked user the table message only replaces an existing room message with
            // a lower index. It never fills a null, so such rooms are still dropped by the caller.
            if (blockedUser == null) {
                if (directMessagingViewModel.lastMessage != null) {
                    if (directMessagingViewModel.lastMessage.getIndex() < lastMessageFromMessageTable.getIndex()) {
                        //Set new last message from Message table if it is later than the room's last message
                        directMessagingViewModel.lastMessage = lastMessageFromMessageTable;
                    }
                }
            } else {
                //set message from db as last message if the user is blocked
                directMessagingViewModel.lastMessage = lastMessageFromMessageTable;
            }
        }
    }

    private void setUserDetails(List<DirectMessagingViewModel> directMessagingViewModels) {
        for (DirectMessagingViewModel directMessagingViewModel : directMessagingViewModels) {
            // Deleted users win over cached details and get the placeholder names. That
            // placeholder has a null userId.
            if (mDeletedUsers != null && mDeletedUsers.contains(directMessagingViewModel.userId)) {
                final DirectMessagingViewModel.ChatUser chatUser = new DirectMessagingViewModel.ChatUser();
                chatUser.firstName = DirectMessagingViewModel.deletedUserFirstName;
                chatUser.lastName = DirectMessagingViewModel.deletedUserLastName;
                directMessagingViewModel.setUser(chatUser);
            } else {
                DirectMessagingViewModel.ChatUser temp = mChatUsersMap.get(directMessagingViewModel.userId);
                if (temp != null) {
                    directMessagingViewModel.setUser(mChatUsersMap.get(directMessagingViewModel.userId));
                } else {
                    // The userId is kept here so the view can still identify the user, even though
                    // only the default names are shown.
                    final DirectMessagingViewModel.ChatUser chatUser = new DirectMessagingViewModel.ChatUser(directMessagingViewModel.userId);
                    chatUser.firstName = DirectMessagingViewModel.defaultFirstName;
                    chatUser.lastName = DirectMessagingViewModel.defaultLastName;
                    directMessagingViewModel.setUser(chatUser);
                }
            }
        }
    }

    private void fetchUsersFromNetwork(Set<String> toFetchUsers) {
        for (final String id : toFetchUsers) {
            if (mUsersNetworkFetched.contains(id)) continue;
            mUsersNetworkFetched.add(id);
            ServerApi.getUserById(id, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Result code 2 is treated as "user is deleted". Removing the id from the
                    // fetched set allows it to be requested again in later runs. The callback runs
                    // on a binder thread and writes mDeletedUsers, which is a thread-safe set.
                    if (resultCode == 2) {
                        mUsersNetworkFetched.remove(id);
                        if (mDeletedUsers == null) {
                            mDeletedUsers = new CopyOnWriteArraySet<>();
                        }
                        mDeletedUsers.add(id);
                    }
                }
            });
        }
    }

    //Load the given users from the local user table
    private List<DirectMessagingViewModel.ChatUser> getAllUsers(Set<String> userIdsToFetch, ContentResolver resolver) {
        List<DirectMessagingViewModel.ChatUser> directMessagingUsers = new ArrayList<>();

        // One query covers every id. Matching rows also fill mChatUsersMap, which is the map the
        // caller actually relies on, rather than the returned list.
        Cursor cursor = resolver.query(UserTable.buildUserListApi(new ArrayList<>(userIdsToFetch)), DirectMessagingViewModel.ChatUser.ChatUserColumn.PROJECTION, null, null, null);
        try {
            // On a null cursor or any failure, an empty or partial list is returned and the error
            // is logged.
            if (cursor == null) {
                return directMessagingUsers;
            }
            while (cursor.moveToNext()) {
                DirectMessagingViewModel.ChatUser chatUser = new DirectMessagingViewModel.ChatUser(cursor);
                directMessagingUsers.add(chatUser);
                mChatUsersMap.put(chatUser.userId, chatUser);
            }

        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return directMessagingUsers;
    }

    /*
    * Get last not-blocked message from message table
    * */
    private Message getLatestUnblockedMessage(ContentResolver resolver, @NonNull String roomId, long block_time) {
        Message result = null;
        // The block time is passed as epoch milliseconds in string form. Only the first row is
        // used as the latest message.
        Cursor cursor = resolver.query(MessageTable.buildLatestUnblockedMessageForRoomIdUri(roomId, Long.toString(block_time)), UtilCursor.IMessageQuery.PROJECTION, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                result = new Message(cursor);
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Get list of Direct Messaging Viewmodel. Basic data, userId, room Id, message count
     */
    private List<DirectMessagingViewModel> getRoomList(ContentResolver resolver) {
        List<DirectMessagingViewModel> temp = null;
        List<DirectMessagingViewModel> directMessagingViewModelList = new ArrayList<>();
        // Rows whose fourth projected column is greater than zero become view models, and all
        // others are skipped.
        Cursor cursor = resolver.query(RoomTable.buildRoomForTypeUri("GROUP"), UtilCursor.IDMQuery.PROJECTION, null, null, null);
        try {
            if (cursor != null) {
                // A null cursor makes this method return null, and the caller would then fail when
                // it iterates. If an exception occurs after this line, a partial list is returned.
                temp = directMessagingViewModelList;
                while (cursor.moveToNext()) {
                    if (cursor.getInt(3) > 0) {
                        directMessagingViewModelList.add(new DirectMessagingViewModel(cursor));
                    }
                }
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return temp;
    }


}
