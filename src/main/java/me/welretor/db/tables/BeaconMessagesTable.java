/*
 * Creates and drops the beacon_messages table through raw SQL, and exposes its content URI, column
 * names and a URI for the beacon ids that have messages. Each row ties one message to a beacon by
 * its beacon id and its major and minor numbers. It also holds the message's display text, its
 * action button and its time window.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the messages shown when the device comes near a beacon.
 */
public class BeaconMessagesTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BEACON_MESSAGES).build();

    public interface BeaconMessagesColumns {
        String BEACON_MESSAGE_ID = "beacon_message_id";
        String BEACON_ID = "beacon_id";
        /**
         * Major and minor are stored as integers, while the beacon id is text.
         */
        String MAJOR_ID = "major_id";
        String MINOR_ID = "minor_id";
        String BEACON_MESSAGE_TYPE = "beacon_message_type";
        String SECONDS_TO_TRIGGER = "seconds_to_trigger";
        String NAME = "name";
        String TITLE = "title";
        String BODY = "body";
        String ACTION_BUTTON_TEXT = "action_button_text";
        String ACTION_BUTTON_LINK = "action_button_link";
        /**
         * Start and end default to 0 when a message arrives without a time window.
         */
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        /**
         * Starts at 0. Because a repeated beacon_message_id replaces the whole row, saving a
         * message again resets this flag to 0 unless the caller includes the current value.
         */
        String HAS_SEEN = "has_seen";
    }

    /**
     * The distinct beacon ids that have messages.
     */
    public static Uri buildBeaconMesssageUniqueUUIDUri() {
        // The result is CONTENT_URI with the ids path segment appended and no further parameters.
        return CONTENT_URI.buildUpon().appendPath(PATH_IDS).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // Only beacon_message_id is required. Every other column may be null or take its default,
        // so readers must handle missing values.
        db.execSQL("CREATE TABLE beacon_messages ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BeaconMessagesColumns.BEACON_MESSAGE_ID + " TEXT NOT NULL, "
                + BeaconMessagesColumns.BEACON_ID + " TEXT, "
                + BeaconMessagesColumns.MAJOR_ID + " INTEGER, "
                + BeaconMessagesColumns.MINOR_ID + " INTEGER, "
                + BeaconMessagesColumns.BEACON_MESSAGE_TYPE + " INTEGER, "
                + BeaconMessagesColumns.SECONDS_TO_TRIGGER + " INTEGER, "
                + BeaconMessagesColumns.NAME + " TEXT, "
                + BeaconMessagesColumns.TITLE + " TEXT, "
                + BeaconMessagesColumns.BODY + " TEXT, "
                + BeaconMessagesColumns.ACTION_BUTTON_TEXT + " TEXT, "
                + BeaconMessagesColumns.ACTION_BUTTON_LINK + " TEXT, "
                + BeaconMessagesColumns.START_TIME + " INTEGER DEFAULT 0, "
                + BeaconMessagesColumns.END_TIME + " INTEGER DEFAULT 0, "
                + BeaconMessagesColumns.HAS_SEEN + " INTEGER DEFAULT 0, "
                + "UNIQUE (beacon_message_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS beacon_messages");
    }
}
