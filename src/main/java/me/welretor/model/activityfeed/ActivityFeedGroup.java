package me.welretor.model.activityfeed;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * A card of the activity feed: one or more activities grouped by their source or target. A group
 * shown in the feed of an item, user or hashtag carries that grouping id; the global feed's groups
 * carry an empty one.
 */
public class ActivityFeedGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String activityGroupId;
    private ActivityGroupType type;
    private String verb;
    private Date updated;
    private int numberActivityGrouped;
    private List<ActivityFeedItem> activities;

    /**
     * Reads a row of UtilCursor.IActivityGroupsQuery; the activities are read separately from the
     * activity rows.
     */
    public ActivityFeedGroup(Cursor cursor) {
        activityGroupId = cursor.getString(UtilCursor.IActivityGroupsQuery.ACTIVITY_GROUP_ID);
        int typeOrdinal = cursor.getInt(UtilCursor.IActivityGroupsQuery.TYPE);
        type = typeOrdinal < ActivityGroupType.values().length ? ActivityGroupType.values()[typeOrdinal] : null;
        verb = cursor.getString(UtilCursor.IActivityGroupsQuery.VERB);
        updated = new Date(cursor.getLong(UtilCursor.IActivityGroupsQuery.UPDATED));
        numberActivityGrouped = cursor.getInt(UtilCursor.IActivityGroupsQuery.NUMBER_ACTIVITY_GROUPED);
    }

    public ActivityFeedGroup(Cursor cursor, Gson gson) {
        this(cursor);
    }

    /**
     * The activities of this group among the rows of an activity cursor
     * (UtilCursor.IActivityQuery), in the cursor's order.
     */
    public List<ActivityFeedItem> getFeedItemList(Cursor itemCursor, Gson gson) {
        List<ActivityFeedItem> items = new ArrayList<>();
        if (itemCursor == null || itemCursor.isClosed()) {
            return items;
        }
        for (boolean hasRow = itemCursor.moveToFirst(); hasRow; hasRow = itemCursor.moveToNext()) {
            if (activityGroupId != null
                    && activityGroupId.equals(itemCursor.getString(UtilCursor.IActivityQuery.ACTIVITY_GROUP_ID))) {
                items.add(new ActivityFeedItem(itemCursor, gson));
            }
        }
        return items;
    }

    public void initFeedItemList(Cursor itemCursor, Gson gson) {
        activities = getFeedItemList(itemCursor, gson);
    }

    /**
     * The row of the activity group table. The activities column holds the ids of the group's
     * activities, comma separated, and activity_type the type of its first activity.
     */
    public ContentValues getContentValues(String groupingId) {
        ContentValues cv = new ContentValues();
        cv.put("activity_group_id", activityGroupId);
        cv.put("grouping_id", groupingId == null ? "" : groupingId);
        StringBuilder ids = new StringBuilder();
        ActivityType activityType = ActivityType.UNKNOWN;
        if (activities != null && !activities.isEmpty()) {
            for (ActivityFeedItem activity : activities) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(activity.getActivityId());
            }
            if (activities.get(0).getType() != null) {
                activityType = activities.get(0).getType();
            }
        }
        cv.put("activities", ids.toString());
        cv.put("type", type == null ? 0 : type.ordinal());
        cv.put("verb", verb);
        cv.put("updated", updated == null ? 0 : updated.getTime());
        cv.put("number_activity_grouped", numberActivityGrouped);
        cv.put("activity_type", activityType.ordinal());
        return cv;
    }

    public String getActivityGroupId() {
        return activityGroupId;
    }

    public ActivityGroupType getType() {
        return type;
    }

    public List<ActivityFeedItem> getActivities() {
        return activities;
    }

    public void setActivities(List<ActivityFeedItem> activities) {
        this.activities = activities;
    }
}
