/*
 * Defines the hashtag table, one row per unique name with a usage count, along with its content
 * URIs. There is a base URI, a prefix-search URI under it, and a check for whether a URI's first
 * path segment is the hashtag segment.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the hashtags used in posts.
 */
public class HashtagTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HASHTAG).build();

    public interface HashtagColumns {
        String NAME = "name";
        String COUNT = "count";
    }

    /**
     * The hashtags starting with the query.
     */
    public static Uri buildHashtagSearchUri(String query) {
        // The query becomes its own path segment, and appendPath encodes it, so a query containing
        // a slash still reads back through getPathSegments as a single segment.
        return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
    }

    public static boolean isHashtagUri(Uri uri) {
        // The empty check comes first, so get(0) cannot throw on a URI with no path segments; such
        // a URI simply returns false.
        return !uri.getPathSegments().isEmpty() && PATH_HASHTAG.equals(uri.getPathSegments().get(0));
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE hashtag ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HashtagColumns.NAME + " TEXT NOT NULL, "
                + HashtagColumns.COUNT + " INTEGER DEFAULT 0, "
                + "UNIQUE (name) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS hashtag");
    }
}
