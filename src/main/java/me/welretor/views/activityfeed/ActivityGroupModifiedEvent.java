package me.welretor.views.activityfeed;

/**
 * Posted when the user changes a group of the feed (a like, say), so the feed drops its parsed
 * copy of that group when its data is next reloaded.
 */
public class ActivityGroupModifiedEvent {

    private final String mActivityGroupId;

    public ActivityGroupModifiedEvent(String activityGroupId) {
        mActivityGroupId = activityGroupId;
    }

    public String getActivityGroupId() {
        return mActivityGroupId;
    }
}
