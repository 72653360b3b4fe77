/*
 * Defines the item_ratings table, one row per rating id with its item, user, score, comment text,
 * update time and disabled flag. It also provides the base URI and a URI for the ratings of one
 * item.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the ratings and reviews of items.
 */
public class ItemRatingsTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM_RATINGS).build();

    public interface ItemRatingColumns {
        String RATING_ID = "rating_id";
        String ITEM_ID = "item_id";
        String USER_ID = "user_id";
        String RATING = "rating";
        String COMMENTS = "comments";
        String UPDATED = "updated";
        String IS_DISABLED = "is_disabled";
    }

    public static Uri buildRatingsForItemUri(String itemId) {
        // Yields base/PATH_ITEM/itemId, with the item id encoded as one segment after the marker.
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // Inserting a rating id that is already stored deletes the old row and writes the new one
        // whole. Any column the new values leave out returns to its default, so updated and
        // is_disabled go back to 0, and the row gets a new _id.
        db.execSQL("CREATE TABLE item_ratings ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ItemRatingColumns.RATING_ID + " TEXT NOT NULL, "
                + ItemRatingColumns.ITEM_ID + " TEXT, "
                + ItemRatingColumns.USER_ID + " TEXT, "
                + ItemRatingColumns.RATING + " INTEGER, "
                + ItemRatingColumns.COMMENTS + " TEXT, "
                + ItemRatingColumns.UPDATED + " INTEGER DEFAULT 0, "
                + ItemRatingColumns.IS_DISABLED + " INTEGER DEFAULT 0, "
                + "UNIQUE (rating_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS item_ratings");
    }
}
