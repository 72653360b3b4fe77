package me.welretor.events;

import me.welretor.api.model.v2.channels.Room;
import me.welretor.model.User;

/**
 * Events of the chat channels, posted by the channel jobs and the messaging manager.
 */
public class ChannelEvents {

    /**
     * The outcome of joining a topic channel, with the room's member count after it.
     */
    public static class TopicChannelJoinEvent {
        private final boolean mSuccess;
        private final int mMemberCount;

        public TopicChannelJoinEvent(boolean success, int memberCount) {
            mSuccess = success;
            mMemberCount = memberCount;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public int getMemberCount() {
            return mMemberCount;
        }
    }

    /**
     * The outcome of opening a direct-message room with a user.
     */
    public static class RoomCreationEvent {
        private final String mRoomId;
        private final User mUser;
        private final boolean mSuccess;

        public RoomCreationEvent(String roomId, User user, boolean success) {
            mRoomId = roomId;
            mUser = user;
            mSuccess = success;
        }

        public String getRoomId() {
            return mRoomId;
        }

        public User getUser() {
            return mUser;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }

    /**
     * The outcome of creating a session's channel.
     */
    public static class SessionChannelEvent {
        private final Room mRoom;
        private final boolean mSuccess;

        public SessionChannelEvent(Room room, boolean success) {
            mRoom = room;
            mSuccess = success;
        }

        public Room getRoom() {
            return mRoom;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }

    /**
     * A message was refused because its room has been disabled.
     */
    public static class DisabledRoomEvent {
    }
}
