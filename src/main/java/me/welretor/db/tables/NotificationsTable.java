/*
 * Defines the notifications table, one row per notification id. Each row holds title, description,
 * type, source and target ids, route, post image, description metadata tags, a hidden flag and an
 * update time. Only the base content URI is provided.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the current user's notifications; the source is a user id.
 */
public class NotificationsTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS).build();

    /**
     * Every column name carries the notification_ prefix, so none of them collide with plain names
     * such as title or description that other tables here use.
     */
    public interface NotificationColumns {
        String NOTIFICATION_ID = "notification_id";
        String TITLE = "notification_title";
        String DESCRIPTION = "notification_description";
        String TYPE = "notification_type";
        String SOURCE_ID = "notification_source_id";
        String TARGET_ID = "notification_target_id";
        String IS_HIDDEN = "notification_is_hidden";
        String ROUTE = "notification_route";
        String POST_IMAGE_URL = "notification_post_image_url";
        String DESCRIPTION_METADATA_TAGS = "notification_description_metadata_tags";
        String UPDATED = "notification_updated";
    }

    public static void createTable(SQLiteDatabase db) {
        // type is TEXT here rather than an integer code, and is_hidden and updated default to 0.
        // Inserting a notification id that is already stored replaces the whole row, so omitted
        // columns reset instead of keeping their old values.
        db.execSQL("CREATE TABLE notifications ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NotificationColumns.NOTIFICATION_ID + " TEXT NOT NULL, "
                + NotificationColumns.TITLE + " TEXT, "
                + NotificationColumns.DESCRIPTION + " TEXT, "
                + NotificationColumns.TYPE + " TEXT, "
                + NotificationColumns.SOURCE_ID + " TEXT, "
                + NotificationColumns.TARGET_ID + " TEXT, "
                + NotificationColumns.IS_HIDDEN + " INTEGER DEFAULT 0, "
                + NotificationColumns.ROUTE + " TEXT, "
                + NotificationColumns.POST_IMAGE_URL + " TEXT, "
                + NotificationColumns.DESCRIPTION_METADATA_TAGS + " TEXT, "
                + NotificationColumns.UPDATED + " INTEGER DEFAULT 0, "
                + "UNIQUE (notification_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS notifications");
    }
}
