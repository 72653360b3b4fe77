/*
 * Defines the poll table, one row per poll id with name, item, start and end dates, options and
 * responses text, and update time. It also builds URIs for one poll by id and for the polls of an
 * item.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the polls. Options and responses are kept as JSON; dates as epoch
 * milliseconds.
 */
public class PollTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_POLL).build();

    public interface PollColumns {
        String POLL_ID = "poll_id";
        String NAME = "poll_name";
        String ITEM_ID = "poll_item_id";
        String START_DATE = "poll_start_date";
        String END_DATE = "poll_end_date";
        String OPTIONS = "poll_options";
        String RESPONSES = "poll_responses";
        String UPDATED = "poll_updated";
    }

    public static Uri buildPollForIdUri(String pollId) {
        // The poll id follows the base directly, while the item form puts the PATH_ITEM marker
        // first, so the two shapes differ by segment count.
        return CONTENT_URI.buildUpon().appendPath(pollId).build();
    }

    public static Uri buildPollForItemIdUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // Start and end dates default to 0 when unset, so a missing date reads as 0, not null. A
        // repeated poll id replaces the whole row.
        db.execSQL("CREATE TABLE poll ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PollColumns.POLL_ID + " TEXT NOT NULL, "
                + PollColumns.NAME + " TEXT, "
                + PollColumns.ITEM_ID + " TEXT, "
                + PollColumns.START_DATE + " INTEGER DEFAULT 0, "
                + PollColumns.END_DATE + " INTEGER DEFAULT 0, "
                + PollColumns.OPTIONS + " TEXT, "
                + PollColumns.RESPONSES + " TEXT, "
                + PollColumns.UPDATED + " INTEGER DEFAULT 0, "
                + "UNIQUE (poll_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS poll");
    }
}
