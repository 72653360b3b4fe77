/*
 * Holds what the table classes share: the path segments used to build content URIs, the provider
 * authority, the base URI and the Resources handle that subclasses use to read their MIME types.
 * Subclasses append one of these segments to BASE_CONTENT_URI, then further segments for specific
 * lookups. Implementing BaseColumns brings in the _ID constant, matching the _id primary key in
 * the tables' CREATE statements.
 */
package me.welretor.db.tables;

import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;

public class BaseDatabaseTable implements BaseColumns {
    /**
     * Several constants share a value: PATH_COUNT and PATH_NOTIFICATIONS_COUNT are both count,
     * PATH_FOLLOWING and PATH_USER_FOLLOWING are both following, and PATH_SESSION_NOTES is notes,
     * so a URI built with one is identical to one built with the other in the same position.
     */
    public static final String PATH_ALL = "all";
    /**
     * The segment text is all_expect_unsynced, and any URI matcher must use exactly that string.
     */
    public static final String PATH_ALL_EXCEPT_UNSYNCED ="all_expect_unsynced";
    public static final String PATH_IDS = "ids";
    public static final String PATH_ITEM = "item";
    public static final String PATH_GROUP = "group";
    public static final String PATH_LIST = "list";
    public static final String PATH_USER = "user";
    public static final String PATH_EXCLUDE = "exclude";
    public static final String PATH_CHANNEL = "channel";
    public static final String PATH_MESSAGE = "message";
    public static final String PATH_LATEST_MESSAGE = "latest";
    public static final String PATH_USER_GROUP = "user_group";
    public static final String PATH_USER_SYNC = "user_sync";
    public static final String PATH_LEAD = "lead";
    public static final String PATH_NOTIFICATIONS_COUNT ="count";
    public static final String PATH_NOTIFICATIONS ="notification";
    public static final String PATH_FOLLOWING ="following";
    public static final String PATH_USER_FOLLOWING ="following";
    public static final String PATH_USER_FOLLOWED_BY ="followed_by";
    public static final String PATH_FILTER_REFERENCE ="filter_reference";
    public static final String PATH_GROUP_NOT_HARDCODED ="not_hardcoded";
    public static final String PATH_HAS_MICRO_SESSIONS = "has_micro_sessions";
    public static final String PATH_FILTER ="filter";
    public static final String PATH_FILTER_GROUP ="filter_group";
    public static final String PATH_FILTER_ITEM_COUNT ="filter_item_count";
    public static final String PATH_LIST_TYPE ="listtype";
    public static final String PATH_GLOBAL_SEARCH ="global_search";
    public static final String PATH_POINT = "point";
    public static final String PATH_LEADERBOARD = "leaderboard";
    public static final String PATH_COUNT = "count";
    public static final String PATH_REQUEST_ID = "request_id";
    public static final String PATH_SEARCH = "search";
    public static final String PATH_UPDATED_COMPLETED_SURVEYS = "update_completed_surveys";
    public static final String PATH_SURVEY_REFERENCE = "survey_reference";
    public static final String PATH_SURVEY_LIST_MAPPING = "survey_list_mapping";
    public static final String PATH_SURVEYS = "surveys";
    public static final String PATH_MAPPING_ID = "mapping_id";
    public static final String PATH_POLL_REFERENCE = "poll_reference";
    public static final String PATH_POLL = "poll";
    public static final String PATH_COMPLETE ="complete";
    public static final String PATH_UNANSWERED ="unanswered";
    public static final String PATH_SURVEY_ID = "survey_id";
    public static final String PATH_BLOCK_USER = "channel_blocked_user";
    public static final String PATH_ROOM = "room";
    public static final String PATH_ROOMID = "room_id";
    public static final String PATH_ROOM_USER = "room_user";
    public static final String PATH_UPDATE_ROOM_COUNT = "update_count";
    public static final String PATH_SESSION_NOTES = "notes";
    public static final String PATH_MEETING = "meeting";
    public static final String PATH_SESSION_TRACK_REFERENCE = "session_track_reference";
    public static final String PATH_SESSION_TRACKS = "session_track";
    public static final String PATH_TYPE = "type";
    public static final String PATH_SESSION_CHANNEL = "session_channel_room";
    public static final String PATH_DAYS = "days";
    public static final String PATH_ATTENDEE_SCAN = "attendee_scan";
    public static final String PATH_SHOWUP = "showup";
    public static final String PATH_SUBJECT = "subject";
    public static final String PATH_FRIEND = "friends";
    public static final String PATH_CHEKIN = "checkin";
    public static final String PATH_COLLATERAL = "collateral";
    public static final String PATH_LOCAL = "local";
    public static final String PATH_GLOBAL = "global";
    public static final String PATH_PHOTO_FEED = "photo_feed";
    public static final String PATH_EVENT_UPDATION = "event_changed";
    public static final String PATH_ACTIVITY = "activity";
    public static final String PATH_USER_EXHIBITOR_MAPPING = "user_exhibitor_mapping";
    public static final String PATH_EXHIBITOR_PORTAL_MAPPING = "exhibitor_portal_mapping";
    public static final String PATH_ACTIVITY_GROUP = "activity_group";
    public static final String PATH_ITEM_TIMING = "item_timing";
    public static final String PATH_USER_POINTS = "user_points";
    public static final String PATH_NO_YOUR_MATCHES = "no_your_matches";
    public static final String PATH_HASHTAG = "hashtag";
    public static final String PATH_MENTION = "mention";
    public static final String PATH_LEVEL = "level";
    public static final String PATH_BEACON_UPDATE = "update_beacons";
    public static final String PATH_BEACON_MESSAGES = "beacon_messages";
    public static final String PATH_AGENDA = "agenda";
    public static final String PATH_LEAD_TEMP = "temp";
    public static final String PATH_TARGETED_OFFER = "targeted_offer";
    public static final String PATH_SURVEY_QUESTIONS = "survey_questions";
    public static final String PATH_PRODUCT = "product";
    public static final String PATH_ITEM_FILE = "item_file";
    public static final String PATH_FILE = "file";
    public static final String PATH_MICRO_SESSIONS = "micro_sessions";
    public static final String PATH_SURVEY = "survey";
    public static final String PATH_EXHIBITOR = "exhibitor";
    public static final String PATH_UNREAD_MESSAGE_COUNT_PATH= "topic_channel_unread_message";
    public static final String PATH_BADGE = "badge";
    public static final String PATH_ITEM_RATINGS = "item_ratings";
    public static final String PATH_BOOTH = "booth";
    public static final String PATH_FAVORITES="favorites";
    /**
     * Fetched from the application instance when this class is first initialized, and read again
     * by subclass static initializers for their MIME types; the application must therefore exist
     * before any table class is touched, or class initialization fails.
     */
    public static Resources resources = WelreTorApplication.getInstance().getResources();

    public static final String CONTENT_AUTHORITY = resources.getString(R.string.provider_authority);
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Joins the ids in list order with commas and no spaces, inserting each value verbatim: [5, 9,
     * 12] gives 5,9,12 and [7] gives 7. An empty list gives 0 instead of an empty string, a null
     * element is written as null by string concatenation, and a null list throws
     * NullPointerException at isEmpty().
     */
    protected static String createIdsCSV(final List<String> itemIds) {
        String csvIds = "";
        if (itemIds.isEmpty()) {
            csvIds = "0";
        } else {
            for (int i = 0; i < itemIds.size(); i++) {
                csvIds += itemIds.get(i);
                // Commas go only between elements: for three ids, i runs from 0 to 2 and a comma
                // follows indices 0 and 1 but not 2.
                if (i < (itemIds.size() - 1)) {
                    csvIds += ",";
                }
            }
        }
        return csvIds;
    }
}
