/*
 * Defines the photo_feed table, one row per activity id with creation time, comment and like
 * counts and an image, plus its base content URI.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the photos of the activity feed.
 */
public class PhotoFeedTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PHOTO_FEED).build();

    public interface PhotoFeedColumns {
        String ACTIVITY_ID = "activity_id";
        String CREATED = "created";
        String NUMBER_OF_COMMENTS = "numberOfComments";
        String NUMBER_OF_LIKES = "numberOfLikes";
        String IMAGE = "image";
    }

    public static void createTable(SQLiteDatabase db) {
        // created and both counts default to 0, so a row written without them reads as having no
        // comments or likes. Writing an activity id that is already stored replaces its row.
        db.execSQL("CREATE TABLE photo_feed ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PhotoFeedColumns.ACTIVITY_ID + " TEXT NOT NULL, "
                + PhotoFeedColumns.CREATED + " INTEGER DEFAULT 0, "
                + PhotoFeedColumns.NUMBER_OF_COMMENTS + " INTEGER DEFAULT 0, "
                + PhotoFeedColumns.NUMBER_OF_LIKES + " INTEGER DEFAULT 0, "
                + PhotoFeedColumns.IMAGE + " TEXT, "
                + "UNIQUE (activity_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS photo_feed");
    }
}
