package me.welretor.api.model.v2.channels;

/**
 * A chat room as a push notification lists it: its title and how many messages are unread.
 */
public class ChannelNotificationRoom {

    private final String mTitle;
    private int mUnreadMessage;

    public ChannelNotificationRoom(String title, int unreadMessage) {
        mTitle = title;
        mUnreadMessage = unreadMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getUnreadMessage() {
        return mUnreadMessage;
    }

    public void setUnreadMessage(int unreadMessage) {
        mUnreadMessage = unreadMessage;
    }
}
