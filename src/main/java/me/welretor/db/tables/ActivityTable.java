/*
 * Defines the activity table: its column names, its content URIs and the SQL that creates and
 * drops it. createTable builds the table and then its two indexes, so it must run on a database
 * with no activity table or indexes of those names; dropTable removes the table, and SQLite drops
 * its indexes with it. The URI builders append segments to CONTENT_URI for lookups by activity id,
 * activity group id or mapping id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.R;

public class ActivityTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ACTIVITY).build();
    /**
     * Sorts newest first by created; rows inserted without created get the default 0 and fall to
     * the end.
     */
    public static final String DEFAULT_SORT_CREATED = ActivityColumns.CREATED + " DESC";

    /**
     * Both MIME types are read from string resources when the class is loaded, through the
     * resources field set up in BaseDatabaseTable.
     */
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_activity_mimeType_dir);

    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_activity_mimeType_item);

    public interface ActivityColumns {
        String ACTIVITY_ID = "activity_id";
        String ACTIVITY_GROUP_ID = "activity_group_id";
        String CREATED = "created";
        String CALL_TO_ACTION = "call_to_action";
        String CHECKIN_ASSOCIATIONS = "checkin_associations";
        String COMMENTS = "comments";
        String IMAGES = "images";
        String LIKES = "likes";
        String OFFERS = "offers";
        String METADATATAGS = "metadatatags";
        String MAPPING_ID = "mapping_id";
        String SOURCE_USER_ID = "source_user_id";
        String TARGET_DESCRIPTION = "target_description";
        String TARGET_ID = "target_id";
        String TARGET_IMAGE_URL = "target_image_url";
        String TARGET_NAME = "target_name";
        String TARGET_DATA_TYPE = "target_data_type";
        String TARGET_FACT = "target_fact";
        String TARGET_FACT_TYPE = "target_fact_type";
        String TARGET_ITEM_TYPE = "target_item_type";
        String TYPE = "type";
        String VERB = "verb";
        String ACTIVITY_CONTEXT = "activity_context";
        String NOTES = "notes";
        String HAS_USER_PERFORMED_CURRENT_ACTION = "has_user_performed_current_action";
        String IS_PROMOTED = "is_promoted";
    }

    public static Uri buildbyActivityId(String activityid) {
        return CONTENT_URI.buildUpon().appendPath(activityid).build();
    }

    public static Uri buildbyActivityGroupId(String activityGroupid) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ACTIVITY_GROUP).appendPath(activityGroupid).build();
    }


    public static Uri buildByMappingId(String mappingId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_MAPPING_ID).appendPath(mappingId).build();
    }

    /**
     * The unique pair (activity_id, activity_group_id) with ON CONFLICT REPLACE means inserting an
     * activity already stored in the same group deletes the old row and inserts the new one, which
     * gets a new _id; the same activity id in another group is a separate row.
     */
    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE activity ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ActivityColumns.ACTIVITY_ID +" TEXT NOT NULL, "
                + ActivityColumns.ACTIVITY_GROUP_ID + " TEXT NOT NULL, "
                + ActivityColumns.CREATED + " INTEGER DEFAULT 0, "
                + ActivityColumns.CALL_TO_ACTION + " TEXT, "
                + ActivityColumns.CHECKIN_ASSOCIATIONS + " TEXT, "
                + ActivityColumns.COMMENTS + " TEXT, "
                + ActivityColumns.IMAGES + " TEXT, "
                + ActivityColumns.LIKES + " TEXT, "
                + ActivityColumns.OFFERS +" TEXT, "
                + ActivityColumns.METADATATAGS +" TEXT, "
                + ActivityColumns.MAPPING_ID + " INTEGER NOT NULL, "
                + ActivityColumns.SOURCE_USER_ID + " INTEGER REFERENCES user(user_id), "
                + ActivityColumns.TARGET_DESCRIPTION + " TEXT, "
                + ActivityColumns.TARGET_ID + " TEXT, "
                + ActivityColumns.TARGET_IMAGE_URL + " TEXT, "
                + ActivityColumns.TARGET_NAME + " TEXT, "
                + ActivityColumns.TARGET_DATA_TYPE + " TEXT, "
                + ActivityColumns.TARGET_FACT + " TEXT, "
                + ActivityColumns.TARGET_FACT_TYPE + " TEXT, "
                + ActivityColumns.TARGET_ITEM_TYPE + " TEXT, "
                + ActivityColumns.TYPE + " TEXT, "
                + ActivityColumns.VERB + " TEXT, "
                + ActivityColumns.ACTIVITY_CONTEXT + " TEXT, "
                + ActivityColumns.NOTES + " TEXT, "
                + ActivityColumns.HAS_USER_PERFORMED_CURRENT_ACTION + " INTEGER DEFAULT 0, "
                + ActivityColumns.IS_PROMOTED + " INTEGER DEFAULT 0, "
                + "UNIQUE (activity_id,activity_group_id) ON CONFLICT REPLACE)");

        //creating the index
        createIndex(db);
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS activity");
    }

    private static void createIndex(SQLiteDatabase db)
    {
        // Named activity_activity_group_id; with the group id first, it serves queries filtering
        // on the group id alone or on group and activity id together.
        String createActivityGroupIndexQuery = "CREATE INDEX  activity_" + ActivityColumns.ACTIVITY_GROUP_ID+" ON activity( " + ActivityColumns.ACTIVITY_GROUP_ID + "," + ActivityColumns.ACTIVITY_ID + " )";
        db.execSQL(createActivityGroupIndexQuery);

        // Named activity_source_user_id and covering source_user_id, optionally with type. Neither
        // statement uses IF NOT EXISTS, so running them twice against the same database fails.
        String createSourceUserIdIndex ="CREATE INDEX  activity_" + ActivityColumns.SOURCE_USER_ID + " ON activity( " + ActivityColumns.SOURCE_USER_ID + " , " + ActivityColumns.TYPE + " )";
        db.execSQL(createSourceUserIdIndex);
    }
}
