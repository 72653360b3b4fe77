package me.welretor.views.activityfeed;

import java.util.Date;

/**
 * Posted when the feed's activities were reloaded: with a date, only older pages were added;
 * without one, the whole feed was replaced.
 */
public class ActivityItemCursorDataChangedEvent {

    private final Date mModifiedBefore;

    public ActivityItemCursorDataChangedEvent(Date modifiedBefore) {
        mModifiedBefore = modifiedBefore;
    }

    public Date getModifiedBefore() {
        return mModifiedBefore;
    }
}
