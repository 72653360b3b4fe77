package me.welretor.events;

/**
 * Posted sticky with the number of unread notifications.
 */
public class NotificationCountUpdateEvent {

    private final int mCount;

    public NotificationCountUpdateEvent(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }
}
