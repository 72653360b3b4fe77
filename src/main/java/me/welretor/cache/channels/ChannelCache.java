package me.welretor.cache.channels;

import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.model.User;

/**
 * The chat rooms, their users and the blocked users, kept in memory, and the chat actions that
 * change them.
 */
public interface ChannelCache {

    /**
     * The parts of the channel cache, named in the ChannelCacheUpdatedEvent of each.
     */
    enum ChannelCacheManagers {
        CHANNEL_ROOM_CACHE_MANAGER
    }

    boolean roomExistsForUserId(String userId, String roomType);

    boolean isUserBlocked(String userId);

    void removeBlockedUser(ChannelBlockedUser blockedUser);

    void addBlockedUser(ChannelBlockedUser blockedUser);

    void openDMRoom(User user);

    void joinTopicChannel(int topicId);

    void getSessionChannel(String itemId);

    Room getRoomForId(String roomId);

    ChannelBlockedUser getBlockedUser(String userId);

    void sendChatMessage(Message message);
}
