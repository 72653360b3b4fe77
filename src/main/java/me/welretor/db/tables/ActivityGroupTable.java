package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the activity groups (the cards of the activity feed). A group shown
 * in the feed of an item, user or hashtag carries that grouping id; the groups of the global feed
 * carry an empty one, so one group may be stored once per feed.
 */
public class ActivityGroupTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ACTIVITY_GROUP).build();

    public interface ActivityGroupColumns {
        String ACTIVITY_GROUP_ID = "activity_group_id";
        String GROUPING_ID = "grouping_id";
        String ACTIVITIES = "activities";
        String TYPE = "type";
        String VERB = "verb";
        String UPDATED = "updated";
        String NUMBER_ACTIVITY_GROUPED = "number_activity_grouped";
        String ACTIVITY_TYPE = "activity_type";
    }

    public static Uri buildbyActivityGroupId(String activityGroupId) {
        return CONTENT_URI.buildUpon().appendPath(activityGroupId).build();
    }

    /**
     * The groups of the feed of one item, user or hashtag.
     */
    public static Uri buildActivitiesByActivityGroupingIdUri(String groupingId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_GROUP).appendPath(groupingId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE activity_group ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ActivityGroupColumns.ACTIVITY_GROUP_ID + " TEXT NOT NULL, "
                + ActivityGroupColumns.GROUPING_ID + " TEXT DEFAULT '', "
                + ActivityGroupColumns.ACTIVITIES + " TEXT, "
                + ActivityGroupColumns.TYPE + " INTEGER DEFAULT 0, "
                + ActivityGroupColumns.VERB + " TEXT, "
                + ActivityGroupColumns.UPDATED + " INTEGER DEFAULT 0, "
                + ActivityGroupColumns.NUMBER_ACTIVITY_GROUPED + " INTEGER DEFAULT 0, "
                + ActivityGroupColumns.ACTIVITY_TYPE + " INTEGER DEFAULT 0, "
                + "UNIQUE (activity_group_id, grouping_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS activity_group");
    }
}
