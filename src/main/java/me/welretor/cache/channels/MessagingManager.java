/*
 * Acts as one shared ChannelCache that answers lookups from the block-list and room-user managers
 * and sends changes to the server as background API jobs. getInstance creates the instance once,
 * using the application context, and the constructor injects the job manager before it builds both
 * managers. Blocking and unblocking update the local cache before queuing a job, so later reads
 * reflect the change right away. Room creation, joining, session channels and messages are only
 * queued as jobs.
 */
package me.welretor.cache.channels;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.events.ChannelEvents;
import me.welretor.job.ApiJobManager;
import me.welretor.job.channels.BlockUserJob;
import me.welretor.job.channels.ChannelJoinJob;
import me.welretor.job.channels.ChannelSendMessageJob;
import me.welretor.job.channels.RoomCreationJob;
import me.welretor.job.channels.SessionChannelCreationJob;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Implementation of ChannelCache
 */
public class MessagingManager implements ChannelCache {

    @Inject ApiJobManager mApiJobManager;

    /**
     * Created on the first getInstance call. Later calls return the same instance and ignore their
     * context argument.
     */
    private static MessagingManager mInstance;

    private Context mContext;
    private ChannelBlockManager mBlockManager;
    private ChannelRoomUserManager mRoomUserManager;

    private MessagingManager(Context context) {
        mContext = context.getApplicationContext();
        // Injection fills mApiJobManager, and it must run before any method queues a job.
        WelreTorApplication.getInstance().inject(this);
        mBlockManager = new ChannelBlockManager(mContext);
        // Constructing this manager starts its first asynchronous load, so room lookups return
        // empty results until that load finishes.
        mRoomUserManager = new ChannelRoomUserManager(mContext);
    }

    public static MessagingManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MessagingManager(context);
        }
        return mInstance;
    }

    @Override
    public boolean roomExistsForUserId(String userId, String roomType) {
        // True only if the room-user cache maps the user to a room of exactly this type.
        return !StringUtils.isEmpty(mRoomUserManager.getRoomIdforUser(userId, roomType));
    }

    @Override
    public boolean isUserBlocked(String userId) {
        return mBlockManager.isUserBlocked(userId);
    }

    @Override
    public void removeBlockedUser(ChannelBlockedUser mBlockedUser) {
        mBlockManager.removeFromCache(mBlockedUser.getUserId());
        // This call passes true, while addBlockedUser passes false; that flag is the only
        // difference between the two jobs.
        mApiJobManager.addJobInBackground(new BlockUserJob(mBlockedUser, true));
    }

    @Override
    public void addBlockedUser(ChannelBlockedUser blockedUser) {
        mBlockManager.addToCache(blockedUser);
        mApiJobManager.addJobInBackground(new BlockUserJob(blockedUser, false));
    }

    @Override
    public void openDMRoom(User user) {
        // Let's check to see if a room already exists for this user
        String roomId = mRoomUserManager.getRoomIdforUser(user.getUserId(), "GROUP");

        // The room must already be in the cache. If it has not loaded yet, a new creation job is
        // queued.
        if (StringUtils.isEmpty(roomId)) {
            // Come up with the array of members
            List<Integer> members = new ArrayList<>();

            Integer chattingUser = Integer.parseInt(user.getId());
            Integer currentUser = Integer.parseInt(StateManager.getUserId(WelreTorApplication.getInstance()));

            members.add(chattingUser);
            members.add(currentUser);

            // The members are the other user followed by the current user, both parsed as ints.
            // The room type matches the "GROUP" used in the lookup above.
            Room room = new Room("GROUP", "", members, Calendar.getInstance().getTime());
            createRoom(room, user);
        }
        else {
            // The room already exists, notify listeners with its id
            EventBus.getDefault().post(new ChannelEvents.RoomCreationEvent(roomId, user, true));
        }
    }


    @Override
    public void joinTopicChannel(int topicId) {
        // The topic id doubles as the room id, so an uncached topic passes a member count of 0.
        mApiJobManager.addJobInBackground(new ChannelJoinJob(topicId,
                                                             true,
                                                             mRoomUserManager.getMemberCountForRoom(Integer.toString(
                                                                     topicId))));
    }


    @Override
    public void getSessionChannel(String itemId) {
        mApiJobManager.addJobInBackground(new SessionChannelCreationJob(itemId));
    }

    @Override
    public Room getRoomForId(String roomId) {
        return mRoomUserManager.getRoomForId(roomId);
    }

    @Override
    public ChannelBlockedUser getBlockedUser(String userId) {
        return mBlockManager.getBlockedUser(userId);
    }

    @Override
    public void sendChatMessage(Message message) {
        mApiJobManager.addJobInBackground(new ChannelSendMessageJob(message));
    }

    private void createRoom(Room room, User sender) {
        mApiJobManager.addJobInBackground(new RoomCreationJob(room, sender));
    }
}
