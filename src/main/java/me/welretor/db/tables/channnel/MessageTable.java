/*
 * Defines the message table: its column names, DDL, and content URIs that address messages by
 * room, by room and index, by item, or by a range of indexes. Each message is keyed by its room
 * and its message_index, and DEFAULT_SORT puts the highest index first. buildMessagingUri chooses
 * the search or channel path from the room type. createTable creates the table and its user/room
 * index together, and dropTable removes both.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import me.welretor.R;
import me.welretor.db.tables.BaseDatabaseTable;

public class MessageTable extends BaseDatabaseTable {
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("message").build();
    public static final Uri CONTENT_URI_CHANNEL = BASE_CONTENT_URI.buildUpon().appendPath("channel").build();
    public static final Uri SEARCH_URI = BASE_CONTENT_URI.buildUpon().appendPath("message").appendPath("search").build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_chat_message_mimeType_dir);

    /**
     * Message types that getValidTypes lists for an SQL IN filter.
     */
    public static final String TYPE_INFO = "INFO";
    public static final String TYPE_TEXT = "TEXT";

    public static final String DEFAULT_SORT = MessageColumns.INDEX + " DESC ";

    /**
     * roomType values for buildMessagingUri. Only ROOM_TYPE_GROUP is tested there, so any other
     * value is handled like a channel.
     */
    public static final int ROOM_TYPE_GROUP=0;
    public static final int ROOM_TYPE_CHANNEL=1;
    /**
     * Query parameter names carried by buildMessagingUri.
     */
    public static final String ROOM_ID = "roomId";
    public static final String BEGIN_INDEX = "beginIndex";
    public static final String END_INDEX = "endIndex";

    public interface MessageColumns {
        String ROOM_ID = "room_id";
        String MESSAGE_TYPE = "type";
        String INDEX = "message_index";
        String DATA = "data";
        String CREATED = "created";
        String USER_ID = "user_id";
        String STATUS = "status";
    }

    /**
     * Path message/room_id/{roomId}/message_index/{n}, reusing the column names as segment keys.
     */
    public static Uri buildMessageForRoomIdAndIndexUri(@NonNull String roomId, int messageIndex) {
        return CONTENT_URI.buildUpon()
                .appendPath(MessageColumns.ROOM_ID)
                .appendPath(roomId)
                .appendPath(MessageColumns.INDEX)
                .appendPath(""+messageIndex)
                .build();
    }

    public static Uri buildMessageForRoomIdUri(@NonNull String roomId) {
        return CONTENT_URI.buildUpon()
                .appendPath(MessageColumns.ROOM_ID)
                .appendPath(roomId)
                .build();
    }

    /**
     * blockingTime is passed unchanged as the block_time query parameter.
     */
    public static Uri buildLatestUnblockedMessageForRoomIdUri(@NonNull String roomId, @NonNull String blockingTime) {
        final Uri.Builder uri = CONTENT_URI.buildUpon()
                .appendPath("latest")
                .appendPath(MessageColumns.ROOM_ID)
                .appendPath(roomId);
        uri.appendQueryParameter("block_time", blockingTime);

        return uri.build();
    }

    public static Uri buildMessageByItemId(@NonNull String itemId) {
        return CONTENT_URI.buildUpon()
                .appendPath("item")
                .appendPath(itemId)
                .build();
    }

    /**
     * Group rooms use message/search and all other room types use message/channel. An endIndex of
     * -1 leaves out the endIndex parameter. Example: ("5", 10, -1, ROOM_TYPE_GROUP) gives
     * message/search?roomId=5&beginIndex=10.
     */
    public static Uri buildMessagingUri(@NonNull String roomId, int beginIndex,int endIndex, int roomType) {
        Uri.Builder uriBuilder;
        if(roomType==ROOM_TYPE_GROUP)
            uriBuilder=CONTENT_URI.buildUpon().appendPath("search");
        else
            uriBuilder=CONTENT_URI.buildUpon().appendPath("channel");

        uriBuilder.appendQueryParameter(ROOM_ID,roomId);
        uriBuilder.appendQueryParameter(BEGIN_INDEX,beginIndex+"");
        if(endIndex!=-1)
            uriBuilder.appendQueryParameter(END_INDEX,endIndex+"");
        return uriBuilder.build();
    }

    public static void createTable(SQLiteDatabase db) {
        // When SQLite foreign keys are enabled, deletes and id updates in room(room_id) cascade to
        // these rows. UNIQUE (room_id, message_index) ON CONFLICT REPLACE lets a message stored
        // again under the same room and index overwrite the earlier row.
        db.execSQL("CREATE TABLE " + "message" + " ( "
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MessageColumns.ROOM_ID + " INTEGER NOT NULL REFERENCES " + "room" +
                " (" + "room_id" + ") ON DELETE CASCADE ON UPDATE CASCADE , "
                + MessageColumns.MESSAGE_TYPE + " TEXT NOT NULL, "
                + MessageColumns.INDEX + " INTEGER NOT NULL, "
                + MessageColumns.CREATED + " INTEGER, "
                + MessageColumns.USER_ID + " INTEGER NOT NULL, "
                + MessageColumns.STATUS + " INTEGER DEFAULT 0, "
                + MessageColumns.DATA + " TEXT, "
                + " UNIQUE ("+MessageColumns.ROOM_ID+", "+MessageColumns.INDEX+") ON CONFLICT REPLACE)");
               createIndex(db);
    }

    public static void dropTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + "message");
    }

    private static void createIndex(SQLiteDatabase db){
        // The index starts with user_id, so it serves lookups by user, optionally narrowed to a
        // room. Lookups by room alone can use the index SQLite builds for the UNIQUE constraint.
        db.execSQL("CREATE INDEX  message_user_id ON "+"message" + "( " + MessageColumns.USER_ID + "," + MessageColumns.ROOM_ID+" )");
    }

    /**
     * Builds the text ("INFO","TEXT") for use after IN in a selection.
     */
    public static String getValidTypes() {
        return "(\""+TYPE_INFO+"\",\""+TYPE_TEXT+"\")";
    }
}
