/*
 * Answers content URIs for the event's SQLite data. The UriMatcher turns each URI into a code.
 * query sends that code to an ItemDAO, UserDAO, RoomDAO or FilterDAO method, to an inline join, or
 * to rowsOf, which gives a table and a row condition. Insert, update and delete also go through
 * rowsOf, apart from the event reset. Each write ends in notifyChange, which either tells the
 * table's root URI at once or, inside bulkInsert or applyBatch, adds it to a per-thread set that
 * is told once after the transaction. Unknown URIs throw IllegalArgumentException.
 */
package me.welretor.db.dao;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.db.tables.BaseDatabaseTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.channnel.MessageTable;

import org.apache.commons.lang3.repacked.ArrayUtils;
import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The content provider of the event's data (BaseDatabaseTable.BASE_CONTENT_URI) over
 * DataBaseHelper's database. Queries go to the DAOs' queries where a DAO has one for the URI;
 * inserts, updates and deletes go to the table of the URI's first segment, narrowed by the rows
 * the URI names. Cursors watch their table's root URI, and every change is told on it.
 */
public class DDProvider extends ContentProvider {

    /**
     * Deleting this URI clears the current event's data (leads stay) when the user leaves it.
     */
    public static class EventUpdater {
        /**
         * query throws for this URI, and delete handles it before rowsOf is reached.
         */
        public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon()
                .appendPath(BaseDatabaseTable.PATH_EVENT_UPDATION).build();
    }

    /**
     * Match codes, one per URI pattern, grouped in hundreds by table root. query, rowsOf and
     * delete switch on them, and no two patterns share a code.
     */
    private static final int ITEM = 100;
    private static final int ITEM_ID = 101;
    private static final int ITEM_LIST = 102;
    private static final int ITEM_LIST_SEARCH = 103;
    private static final int ITEM_IDS = 104;
    private static final int ITEM_IDS_SEARCH = 105;
    private static final int ITEM_AGENDA = 106;
    private static final int ITEM_AGENDA_PARENT = 107;
    private static final int ITEM_AGENDA_DAYS = 108;
    private static final int ITEM_AGENDA_IDS_DAYS = 109;
    private static final int ITEM_AGENDA_IDS = 110;
    private static final int ITEM_AGENDA_FILTER = 111;
    private static final int ITEM_EXHIBITOR = 112;
    private static final int ITEM_COMPLETE = 113;
    private static final int ITEM_MICRO_SESSIONS_LIST = 114;
    private static final int ITEM_MICRO_SESSIONS_IDS = 115;
    private static final int ITEM_HAS_MICRO_SESSIONS = 116;
    private static final int ITEM_HAS_MICRO_SESSIONS_LIST = 117;
    private static final int ITEM_FAVORITES_TIMING = 118;
    private static final int ITEM_LIST_TYPE = 119;
    private static final int ITEM_FILTER = 120;
    private static final int ITEM_FILTER_SEARCH = 121;

    private static final int LIST = 200;
    private static final int LIST_ID = 201;
    private static final int LIST_SUBJECT = 202;
    private static final int LIST_SUBJECT_SEARCH = 203;

    private static final int USER = 300;
    private static final int USER_ID = 301;
    private static final int USER_LEADERBOARD = 302;
    private static final int USER_LEADERBOARD_GROUP = 303;
    private static final int USER_SEARCH = 304;
    private static final int USER_SEARCH_QUERY = 305;
    private static final int USER_MENTION = 306;
    private static final int USER_IDS = 307;
    private static final int USER_GROUP = 308;
    private static final int USER_FOLLOWING = 309;
    private static final int USER_FOLLOWED_BY = 310;
    private static final int USER_CHANNEL = 311;

    private static final int ACTIVITY = 400;
    private static final int ACTIVITY_ID = 401;
    private static final int ACTIVITY_BY_GROUP = 402;
    private static final int ACTIVITY_MAPPING = 403;
    private static final int ACTIVITY_GROUP = 410;
    private static final int ACTIVITY_GROUP_ID = 411;
    private static final int ACTIVITY_GROUP_GROUPING = 412;

    private static final int ROOM = 500;
    private static final int ROOM_ID = 501;
    private static final int ROOM_TYPE = 502;
    private static final int ROOM_UNREAD = 503;
    private static final int ROOM_UNREAD_ID = 504;
    private static final int ROOM_UPDATE_COUNT = 505;
    private static final int ROOM_USER = 510;
    private static final int ROOM_USER_ROOM = 511;
    private static final int ROOM_USER_USER = 512;
    private static final int MESSAGE = 520;
    private static final int MESSAGE_SEARCH = 521;
    private static final int MESSAGE_CHANNEL = 522;
    private static final int MESSAGE_LATEST = 523;
    private static final int MESSAGE_ROOM = 524;
    private static final int MESSAGE_ROOM_INDEX = 525;
    private static final int MESSAGE_ITEM = 526;
    private static final int CHANNEL = 527;
    private static final int SESSION_CHANNEL = 530;
    private static final int SESSION_CHANNEL_ITEM = 531;
    private static final int BLOCKED_USER = 540;
    private static final int BLOCKED_USER_ID = 541;

    private static final int FILTER = 600;
    private static final int FILTER_LIST = 601;
    private static final int FILTER_ITEM = 602;
    private static final int FILTER_ITEM_COUNT = 603;
    private static final int FILTER_ITEM_COUNT_SEARCH = 604;
    private static final int FILTER_GROUP = 605;
    private static final int FILTER_REFERENCE = 610;

    private static final int FILE = 700;
    private static final int FILE_LIST = 701;
    private static final int ITEM_FILE = 710;
    private static final int ITEM_FILE_ITEM = 711;
    private static final int ITEM_FILE_ID = 712;
    private static final int ITEM_RELATIONSHIP = 720;
    private static final int ITEM_RELATIONSHIP_SOURCE = 721;
    private static final int ITEM_RELATIONSHIP_TARGET = 722;
    private static final int ITEM_RELATIONSHIP_ID = 723;
    private static final int ITEM_RATINGS = 730;
    private static final int ITEM_RATINGS_ITEM = 731;

    private static final int LEAD = 800;
    private static final int LEAD_LIST = 801;
    private static final int LEAD_TEMP = 802;
    private static final int LEAD_ID = 803;
    private static final int NOTIFICATIONS = 810;
    private static final int SHOWUP = 820;
    private static final int SHOWUP_ITEM = 821;
    private static final int SURVEYS = 830;
    private static final int SURVEYS_ITEM = 831;
    private static final int SURVEY_QUESTIONS = 832;
    private static final int SURVEY_QUESTIONS_SURVEY = 833;
    private static final int SURVEY_QUESTION_ID = 834;
    private static final int SURVEY_REFERENCE = 835;
    private static final int SURVEY_LIST_MAPPING = 836;
    private static final int POLL = 840;
    private static final int POLL_ITEM = 841;
    private static final int POLL_ID = 842;
    private static final int HASHTAG = 850;
    private static final int HASHTAG_SEARCH = 851;
    private static final int GLOBAL_SEARCH = 860;
    private static final int BADGES = 870;
    private static final int BEACON_MESSAGES = 880;
    private static final int BEACON_MESSAGES_IDS = 881;
    private static final int BOOTH = 890;
    private static final int GROUP = 900;
    private static final int GROUP_NOT_HARDCODED = 901;
    private static final int USER_GROUPS = 910;
    private static final int USER_SYNC = 920;
    private static final int USER_SYNC_TYPE = 921;
    private static final int PHOTO_FEED = 930;
    private static final int EXHIBITOR_PORTAL_MAPPING = 940;
    private static final int USER_EXHIBITOR_MAPPING = 950;
    private static final int USER_EXHIBITOR_MAPPING_LOCAL = 951;
    private static final int USER_EXHIBITOR_MAPPING_IDS = 952;
    private static final int CONNECTION = 960;
    private static final int SEARCH_SUGGEST = 970;
    /**
     * The only code that delete handles without going through rowsOf.
     */
    private static final int EVENT_UPDATER = 990;

    /**
     * The table behind each URI root.
     */
    private static final Map<String, String> TABLES = new HashMap<>();

    static {
        // Keyed by the URI's first segment. A root left out gives rowsOf a null table, and rowsOf
        // throws on that only for codes that fall to its default.
        TABLES.put(BaseDatabaseTable.PATH_ITEM, "items");
        TABLES.put(BaseDatabaseTable.PATH_LIST, "list");
        TABLES.put(BaseDatabaseTable.PATH_USER, "user");
        TABLES.put(BaseDatabaseTable.PATH_ACTIVITY, "activity");
        TABLES.put(BaseDatabaseTable.PATH_ACTIVITY_GROUP, "activity_group");
        TABLES.put(BaseDatabaseTable.PATH_ROOM, "room");
        TABLES.put(BaseDatabaseTable.PATH_ROOM_USER, "room_user");
        TABLES.put(BaseDatabaseTable.PATH_MESSAGE, "message");
        // Channel URIs map to the message table too, so writes through either root land in the
        // same rows. rootOf folds channel into message so that notifications match.
        TABLES.put(BaseDatabaseTable.PATH_CHANNEL, "message");
        TABLES.put(BaseDatabaseTable.PATH_SESSION_CHANNEL, "session_channel");
        TABLES.put(BaseDatabaseTable.PATH_BLOCK_USER, "channel_blocked_user");
        TABLES.put(BaseDatabaseTable.PATH_FILTER, "filter");
        TABLES.put(BaseDatabaseTable.PATH_FILTER_REFERENCE, "filter_reference");
        TABLES.put(BaseDatabaseTable.PATH_FILE, "file");
        TABLES.put(BaseDatabaseTable.PATH_ITEM_FILE, "item_file");
        // These roots are keyed by the same literal segment that the matcher registers for them.
        TABLES.put("item_relationship", "item_relationship");
        TABLES.put(BaseDatabaseTable.PATH_ITEM_RATINGS, "item_ratings");
        TABLES.put(BaseDatabaseTable.PATH_LEAD, "lead");
        TABLES.put(BaseDatabaseTable.PATH_NOTIFICATIONS, "notifications");
        TABLES.put(BaseDatabaseTable.PATH_SHOWUP, "showups");
        TABLES.put(BaseDatabaseTable.PATH_SURVEYS, "surveys");
        TABLES.put(BaseDatabaseTable.PATH_SURVEY_QUESTIONS, "survey_questions");
        TABLES.put(BaseDatabaseTable.PATH_SURVEY_REFERENCE, "survey_reference");
        TABLES.put(BaseDatabaseTable.PATH_SURVEY_LIST_MAPPING, "survey_list_mapping");
        TABLES.put(BaseDatabaseTable.PATH_POLL, "poll");
        TABLES.put(BaseDatabaseTable.PATH_HASHTAG, "hashtag");
        TABLES.put(BaseDatabaseTable.PATH_GLOBAL_SEARCH, "global_search_table");
        TABLES.put(BaseDatabaseTable.PATH_BADGE, "badges");
        TABLES.put(BaseDatabaseTable.PATH_BEACON_MESSAGES, "beacon_messages");
        TABLES.put(BaseDatabaseTable.PATH_BOOTH, "booth");
        TABLES.put(BaseDatabaseTable.PATH_GROUP, "group_app");
        TABLES.put(BaseDatabaseTable.PATH_USER_GROUP, "user_group");
        TABLES.put(BaseDatabaseTable.PATH_USER_SYNC, "user_sync");
        TABLES.put(BaseDatabaseTable.PATH_PHOTO_FEED, "photo_feed");
        TABLES.put(BaseDatabaseTable.PATH_EXHIBITOR_PORTAL_MAPPING, "exhibitor_portal_mapping");
        TABLES.put(BaseDatabaseTable.PATH_USER_EXHIBITOR_MAPPING, "user_exhibitor_mapping");
        TABLES.put("connection", "connection");
        TABLES.put("search_suggest", "search_suggest");
    }

    /**
     * The left outer join keeps activities whose source user is not stored; their user columns
     * come back null.
     */
    private static final String ACTIVITY_JOIN = "activity LEFT OUTER JOIN user ON activity.source_user_id = user.user_id";
    /**
     * items.complete = 1 sits in the ON clause, so a rating of an item without a complete row is
     * still returned, with null item columns, instead of being dropped.
     */
    private static final String RATINGS_JOIN = "item_ratings LEFT OUTER JOIN items ON item_ratings.item_id = items.id"
            + " AND items.complete = 1 LEFT OUTER JOIN user ON item_ratings.user_id = user.user_id";
    /**
     * A message's blocked-user columns are non-null only when its sender has a row in
     * channel_blocked_user; queryMessages builds on this join.
     */
    private static final String BLOCKED_MESSAGE_JOIN = "message LEFT OUTER JOIN channel_blocked_user"
            + " ON message.user_id = channel_blocked_user.user_id";

    /**
     * Set in onCreate, which Android runs before any query or write, so match uses it without a
     * null check.
     */
    private UriMatcher mUriMatcher;
    private DataBaseHelper mOpenHelper;
    /**
     * Each DAO call made from query is handed the readable database opened there.
     */
    private final ItemDAO mItemDAO = new ItemDAO();
    private final UserDAO mUserDAO = new UserDAO();
    private final RoomDAO mRoomDAO = new RoomDAO();
    private final FilterDAO mFilterDAO = new FilterDAO();

    /**
     * While a batch is applied its changes are collected here and notified once at its end.
     */
    private final ThreadLocal<Set<Uri>> mBatchChanges = new ThreadLocal<>();

    @Override
    public boolean onCreate() {
        mOpenHelper = DataBaseHelper.getInstance(getContext());
        // The matcher knows only the authority in R.string.provider_authority; a URI with any
        // other authority gets NO_MATCH, and match throws.
        mUriMatcher = buildUriMatcher(getContext().getString(R.string.provider_authority));
        // Returning true tells Android the provider loaded.
        return true;
    }

    /**
     * Literal segments are added before the wildcard of the same level, so they win.
     */
    private static UriMatcher buildUriMatcher(String authority) {
        // A path that reaches no added pattern returns NO_MATCH, which match turns into an
        // exception.
        UriMatcher m = new UriMatcher(UriMatcher.NO_MATCH);
        m.addURI(authority, "item", ITEM);
        m.addURI(authority, "item/list/*", ITEM_LIST);
        m.addURI(authority, "item/list/*/search/*", ITEM_LIST_SEARCH);
        m.addURI(authority, "item/ids/*", ITEM_IDS);
        m.addURI(authority, "item/ids/*/search/*", ITEM_IDS_SEARCH);
        m.addURI(authority, "item/agenda/parent_id/*", ITEM_AGENDA_PARENT);
        m.addURI(authority, "item/agenda/days/*", ITEM_AGENDA_DAYS);
        m.addURI(authority, "item/agenda/ids/days", ITEM_AGENDA_IDS_DAYS);
        m.addURI(authority, "item/agenda/ids/*", ITEM_AGENDA_IDS);
        m.addURI(authority, "item/agenda/filter/*", ITEM_AGENDA_FILTER);
        m.addURI(authority, "item/agenda/*", ITEM_AGENDA);
        m.addURI(authority, "item/exhibitor/*", ITEM_EXHIBITOR);
        m.addURI(authority, "item/complete/*", ITEM_COMPLETE);
        m.addURI(authority, "item/micro_sessions/list/*", ITEM_MICRO_SESSIONS_LIST);
        m.addURI(authority, "item/micro_sessions/ids/*", ITEM_MICRO_SESSIONS_IDS);
        m.addURI(authority, "item/has_micro_sessions", ITEM_HAS_MICRO_SESSIONS);
        m.addURI(authority, "item/has_micro_sessions/*", ITEM_HAS_MICRO_SESSIONS_LIST);
        m.addURI(authority, "item/favorites/item_timing", ITEM_FAVORITES_TIMING);
        m.addURI(authority, "item/listtype/*", ITEM_LIST_TYPE);
        m.addURI(authority, "item/filter/*", ITEM_FILTER);
        m.addURI(authority, "item/filter/*/search/*", ITEM_FILTER_SEARCH);
        m.addURI(authority, "item/*", ITEM_ID);

        m.addURI(authority, "list", LIST);
        m.addURI(authority, "list/subject/*", LIST_SUBJECT);
        m.addURI(authority, "list/subject/*/search/*", LIST_SUBJECT_SEARCH);
        m.addURI(authority, "list/*", LIST_ID);

        m.addURI(authority, "user", USER);
        m.addURI(authority, "user/leaderboard", USER_LEADERBOARD);
        m.addURI(authority, "user/leaderboard/*", USER_LEADERBOARD_GROUP);
        m.addURI(authority, "user/search", USER_SEARCH);
        m.addURI(authority, "user/search/*", USER_SEARCH_QUERY);
        m.addURI(authority, "user/mention", USER_MENTION);
        m.addURI(authority, "user/ids/*", USER_IDS);
        m.addURI(authority, "user/group/*", USER_GROUP);
        m.addURI(authority, "user/following/*", USER_FOLLOWING);
        m.addURI(authority, "user/followed_by/*", USER_FOLLOWED_BY);
        m.addURI(authority, "user/channel/*", USER_CHANNEL);
        m.addURI(authority, "user/*", USER_ID);

        m.addURI(authority, "activity", ACTIVITY);
        m.addURI(authority, "activity/activity_group/*", ACTIVITY_BY_GROUP);
        m.addURI(authority, "activity/mapping_id/*", ACTIVITY_MAPPING);
        m.addURI(authority, "activity/*", ACTIVITY_ID);
        m.addURI(authority, "activity_group", ACTIVITY_GROUP);
        m.addURI(authority, "activity_group/group/*", ACTIVITY_GROUP_GROUPING);
        m.addURI(authority, "activity_group/*", ACTIVITY_GROUP_ID);

        m.addURI(authority, "room", ROOM);
        m.addURI(authority, "room/type/*", ROOM_TYPE);
        m.addURI(authority, "room/topic_channel_unread_message", ROOM_UNREAD);
        m.addURI(authority, "room/topic_channel_unread_message/*", ROOM_UNREAD_ID);
        // This pattern has two wildcards; rowsOf narrows to the room in the first one and does not
        // read the second.
        m.addURI(authority, "room/update_count/*/*", ROOM_UPDATE_COUNT);
        m.addURI(authority, "room/*", ROOM_ID);
        m.addURI(authority, "room_user", ROOM_USER);
        m.addURI(authority, "room_user/room_id/*", ROOM_USER_ROOM);
        m.addURI(authority, "room_user/user_id/*", ROOM_USER_USER);
        m.addURI(authority, "message", MESSAGE);
        m.addURI(authority, "message/search", MESSAGE_SEARCH);
        m.addURI(authority, "message/channel", MESSAGE_CHANNEL);
        m.addURI(authority, "message/latest/room_id/*", MESSAGE_LATEST);
        m.addURI(authority, "message/room_id/*", MESSAGE_ROOM);
        // rowsOf takes the room id from the third segment and the message index from the last.
        m.addURI(authority, "message/room_id/*/message_index/*", MESSAGE_ROOM_INDEX);
        m.addURI(authority, "message/item/*", MESSAGE_ITEM);
        m.addURI(authority, "channel", CHANNEL);
        m.addURI(authority, "session_channel_room", SESSION_CHANNEL);
        m.addURI(authority, "session_channel_room/item/*", SESSION_CHANNEL_ITEM);
        m.addURI(authority, "channel_blocked_user", BLOCKED_USER);
        m.addURI(authority, "channel_blocked_user/*", BLOCKED_USER_ID);

        m.addURI(authority, "filter", FILTER);
        m.addURI(authority, "filter/list/*", FILTER_LIST);
        m.addURI(authority, "filter/item/*", FILTER_ITEM);
        m.addURI(authority, "filter/filter_item_count/*", FILTER_ITEM_COUNT);
        m.addURI(authority, "filter/filter_item_count/*/search/*", FILTER_ITEM_COUNT_SEARCH);
        m.addURI(authority, "filter/filter_group/*", FILTER_GROUP);
        m.addURI(authority, "filter_reference", FILTER_REFERENCE);

        m.addURI(authority, "file", FILE);
        m.addURI(authority, "file/list/*", FILE_LIST);
        m.addURI(authority, "item_file", ITEM_FILE);
        m.addURI(authority, "item_file/item/*", ITEM_FILE_ITEM);
        m.addURI(authority, "item_file/*", ITEM_FILE_ID);
        m.addURI(authority, "item_relationship", ITEM_RELATIONSHIP);
        m.addURI(authority, "item_relationship/source/*", ITEM_RELATIONSHIP_SOURCE);
        m.addURI(authority, "item_relationship/target/*", ITEM_RELATIONSHIP_TARGET);
        m.addURI(authority, "item_relationship/*", ITEM_RELATIONSHIP_ID);
        m.addURI(authority, "item_ratings", ITEM_RATINGS);
        m.addURI(authority, "item_ratings/item/*", ITEM_RATINGS_ITEM);

        m.addURI(authority, "lead", LEAD);
        m.addURI(authority, "lead/list", LEAD_LIST);
        m.addURI(authority, "lead/temp/*", LEAD_TEMP);
        m.addURI(authority, "lead/*", LEAD_ID);
        m.addURI(authority, "notification", NOTIFICATIONS);
        m.addURI(authority, "showup", SHOWUP);
        m.addURI(authority, "showup/item/*", SHOWUP_ITEM);
        m.addURI(authority, "surveys", SURVEYS);
        m.addURI(authority, "surveys/item/*", SURVEYS_ITEM);
        m.addURI(authority, "survey_questions", SURVEY_QUESTIONS);
        m.addURI(authority, "survey_questions/survey_id/*", SURVEY_QUESTIONS_SURVEY);
        m.addURI(authority, "survey_questions/*", SURVEY_QUESTION_ID);
        m.addURI(authority, "survey_reference", SURVEY_REFERENCE);
        m.addURI(authority, "survey_list_mapping", SURVEY_LIST_MAPPING);
        m.addURI(authority, "poll", POLL);
        m.addURI(authority, "poll/item/*", POLL_ITEM);
        m.addURI(authority, "poll/*", POLL_ID);
        m.addURI(authority, "hashtag", HASHTAG);
        m.addURI(authority, "hashtag/search/*", HASHTAG_SEARCH);
        m.addURI(authority, "global_search/*", GLOBAL_SEARCH);
        m.addURI(authority, "badge", BADGES);
        m.addURI(authority, "beacon_messages", BEACON_MESSAGES);
        m.addURI(authority, "beacon_messages/ids", BEACON_MESSAGES_IDS);
        m.addURI(authority, "booth", BOOTH);
        m.addURI(authority, "group", GROUP);
        m.addURI(authority, "group/not_hardcoded", GROUP_NOT_HARDCODED);
        m.addURI(authority, "user_group", USER_GROUPS);
        m.addURI(authority, "user_sync", USER_SYNC);
        // rowsOf reads the first wildcard as type and the second as mapping_id.
        m.addURI(authority, "user_sync/type/*/*", USER_SYNC_TYPE);
        m.addURI(authority, "photo_feed", PHOTO_FEED);
        m.addURI(authority, "exhibitor_portal_mapping", EXHIBITOR_PORTAL_MAPPING);
        m.addURI(authority, "user_exhibitor_mapping", USER_EXHIBITOR_MAPPING);
        // The wildcard sits in the middle, and the literal last segment, local or ids, picks
        // between the two UserDAO booth staff queries.
        m.addURI(authority, "user_exhibitor_mapping/*/local", USER_EXHIBITOR_MAPPING_LOCAL);
        m.addURI(authority, "user_exhibitor_mapping/*/ids", USER_EXHIBITOR_MAPPING_IDS);
        m.addURI(authority, "connection", CONNECTION);
        m.addURI(authority, "search_suggest", SEARCH_SUGGEST);
        m.addURI(authority, "event_changed", EVENT_UPDATER);
        return m;
    }

    /**
     * Every entry point that switches on a code goes through here, so no switch needs a NO_MATCH
     * case.
     */
    private int match(Uri uri) {
        int code = mUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every query case uses this readable database, whether it runs inline or through a DAO.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        List<String> segments = uri.getPathSegments();
        // The last segment carries the id or search text for most of the inline cases below.
        String last = uri.getLastPathSegment();
        Cursor cursor;
        switch (match(uri)) {
            case ITEM_ID:
                // Item cases pass the whole URI to ItemDAO; some also get a default sort from
                // orDefault when the caller gives none.
                cursor = mItemDAO.getItemById(uri, projection, db);
                break;
            case ITEM_LIST:
                cursor = mItemDAO.getItemByListId(uri, projection, sortOrder, db);
                break;
            case ITEM_LIST_SEARCH:
                cursor = mItemDAO.searchBusiness(uri, projection, sortOrder, db);
                break;
            case ITEM_IDS:
                // With no sort order from the caller, multiple items come in
                // ItemTable.DEFAULT_SORT_ALPHA order; a given order is passed through unchanged.
                cursor = mItemDAO.getMultipleItemByIds(uri, projection, orDefault(sortOrder, ItemTable.DEFAULT_SORT_ALPHA), db);
                break;
            case ITEM_IDS_SEARCH:
                cursor = mItemDAO.searchFromItemIdList(uri, projection, sortOrder, db);
                break;
            case ITEM_AGENDA:
                cursor = mItemDAO.getAgendaByTopicId(uri, projection, db);
                break;
            case ITEM_AGENDA_PARENT:
                cursor = mItemDAO.getAgendaChildSessions(uri, projection, sortOrder, db);
                break;
            case ITEM_AGENDA_DAYS:
                cursor = mItemDAO.getAgendaDays(uri, db);
                break;
            case ITEM_AGENDA_IDS_DAYS:
                cursor = mItemDAO.getAgendaDaysByItemId(uri, db);
                break;
            case ITEM_AGENDA_IDS:
                // Agenda items by id default to ItemTable's chronological order instead.
                cursor = mItemDAO.getMultipleAgendaByIds(uri, projection, orDefault(sortOrder, ItemTable.AGENDA_CHRONOLOGICAL_SORT_ORDER), db);
                break;
            case ITEM_AGENDA_FILTER:
                cursor = mItemDAO.getAgendaFilterStatus(uri, projection, db);
                break;
            case ITEM_EXHIBITOR:
                cursor = mItemDAO.getExhibitorItemById(uri, projection, db);
                break;
            case ITEM_COMPLETE:
                cursor = mItemDAO.getCompleteItem(uri, projection, db);
                break;
            case ITEM_MICRO_SESSIONS_LIST:
                cursor = mItemDAO.getMicroSessionCount(uri, projection, db);
                break;
            case ITEM_MICRO_SESSIONS_IDS:
                cursor = mItemDAO.getMicroSessionCountByItemIds(uri, projection, db);
                break;
            case ITEM_HAS_MICRO_SESSIONS:
                cursor = mItemDAO.hasMicroSessionsInAllLists(db);
                break;
            case ITEM_HAS_MICRO_SESSIONS_LIST:
                cursor = mItemDAO.hasMicroSessions(uri, db);
                break;
            case ITEM_FAVORITES_TIMING:
                // Favorites take no URI argument, only the projection, sort order and database.
                cursor = mItemDAO.getAllAgendaFavorites(projection, orDefault(sortOrder, ItemTable.AGENDA_CHRONOLOGICAL_SORT_ORDER), db);
                break;
            case ITEM_LIST_TYPE:
                cursor = mItemDAO.getItemListType(uri, db);
                break;
            case ITEM_FILTER:
                cursor = mItemDAO.getItemsByFilterId(uri, projection, orDefault(sortOrder, ItemTable.DEFAULT_SORT_ALPHA), db);
                break;
            case ITEM_FILTER_SEARCH:
                cursor = mItemDAO.searchItemByFilterId(uri, projection, sortOrder, db);
                break;

            case LIST_SUBJECT:
                // Lists of the subject in the last segment, with hidden ones left out; query ANDs
                // the caller's selection onto this condition.
                cursor = query(db, "list", projection, "subject_id = ? AND is_hidden = 0", args(last), selection,
                        selectionArgs, sortOrder);
                break;
            case LIST_SUBJECT_SEARCH:
                // The segments are list, subject, subject id, search and the text. For example,
                // list/subject/5/search/ cafe binds 5 and %cafe%, a contains match on the name.
                cursor = query(db, "list", projection, "subject_id = ? AND is_hidden = 0 AND name LIKE ?",
                        args(segments.get(2), "%" + segments.get(4).trim() + "%"), selection, selectionArgs, sortOrder);
                break;

            case USER:
            case USER_SEARCH:
                // A bare user URI and user/search both go to getAllUsers, sorted by last name
                // unless a sort order is given.
                cursor = mUserDAO.getAllUsers(projection, orDefault(sortOrder, "last_name COLLATE LOCALIZED"), db);
                break;
            case USER_ID:
                cursor = mUserDAO.getUserByID(uri, projection, db);
                break;
            case USER_LEADERBOARD:
                // The global and group leaderboards default to score DESC, highest first.
                cursor = mUserDAO.getGlobalLeaderBoard(projection, orDefault(sortOrder, "score DESC"), db);
                break;
            case USER_LEADERBOARD_GROUP:
                cursor = mUserDAO.getLeaderBoardForGroup(uri, projection, orDefault(sortOrder, "score DESC"), db);
                break;
            case USER_SEARCH_QUERY:
                cursor = mUserDAO.searchUser(uri, projection, selection, selectionArgs, sortOrder, db);
                break;
            case USER_MENTION:
                cursor = mUserDAO.getUserMention(uri, projection, sortOrder, db);
                break;
            case USER_IDS:
                cursor = mUserDAO.getMultipleUserByIDS(uri, projection, db);
                break;
            case USER_GROUP:
                // Group members default to last name with localized collation, the same as the
                // full user list.
                cursor = mUserDAO.getUserForGroup(uri, projection, orDefault(sortOrder, "last_name COLLATE LOCALIZED"), db);
                break;
            case USER_FOLLOWING:
            case USER_FOLLOWED_BY:
                // Both directions share one join. The second segment picks the connection_type
                // that is bound: 0 when it equals BaseDatabaseTable.PATH_USER_FOLLOWING, else 1.
                // The last segment binds connection_user_id, and only complete users come back.
                cursor = query(db, "user JOIN connection ON user.user_id = connection.connection_other_user_id", projection,
                        "connection.connection_user_id = ? AND connection.connection_type = ? AND user.is_complete = 1",
                        args(last, String.valueOf(segments.get(1).equals(BaseDatabaseTable.PATH_USER_FOLLOWING) ? 0 : 1)),
                        selection, selectionArgs, sortOrder);
                break;
            case USER_CHANNEL:
                cursor = mUserDAO.getChannelUserByID(uri, projection, db);
                break;
            case USER_EXHIBITOR_MAPPING_LOCAL:
                cursor = mUserDAO.getBoothStaff(uri, projection, sortOrder, db);
                break;
            case USER_EXHIBITOR_MAPPING_IDS:
                cursor = mUserDAO.getBoothStaffIds(uri, projection, db);
                break;

            case ACTIVITY:
                // There is no URI condition here, so only the caller's selection narrows the
                // activities.
                cursor = query(db, ACTIVITY_JOIN, projection, null, null, selection, selectionArgs, sortOrder);
                break;
            case ACTIVITY_ID:
                // The activity id, group and mapping cases each bind the last segment to one
                // activity column and keep the user join.
                cursor = query(db, ACTIVITY_JOIN, projection, "activity.activity_id = ?", args(last), selection,
                        selectionArgs, sortOrder);
                break;
            case ACTIVITY_BY_GROUP:
                cursor = query(db, ACTIVITY_JOIN, projection, "activity.activity_group_id = ?", args(last), selection,
                        selectionArgs, sortOrder);
                break;
            case ACTIVITY_MAPPING:
                cursor = query(db, ACTIVITY_JOIN, projection, "activity.mapping_id = ?", args(last), selection,
                        selectionArgs, sortOrder);
                break;
            case ACTIVITY_GROUP:
                cursor = query(db, "activity_group", projection, "grouping_id = ''", null, selection, selectionArgs, sortOrder);
                break;

            case ROOM_ID:
                // Room, room user and session channel cases are answered by RoomDAO, most of them
                // from the URI.
                cursor = mRoomDAO.getRoomForId(uri, projection, sortOrder, db);
                break;
            case ROOM_TYPE:
                cursor = mRoomDAO.getAllRoomsAndUserAndLatestMessage(uri, projection, sortOrder, db);
                break;
            case ROOM_UNREAD:
                cursor = mRoomDAO.getTopicChannelUnreadMessageCount(db, projection);
                break;
            case ROOM_UNREAD_ID:
                // The unread count for one room takes the room from the URI, while ROOM_UNREAD is
                // called without one.
                cursor = mRoomDAO.getTopicUnreadMessageCountByRoomId(uri, db, projection);
                break;
            case ROOM_USER:
                cursor = mRoomDAO.getAllRoomRoomUser(projection, sortOrder, db);
                break;
            case ROOM_USER_ROOM:
                cursor = mRoomDAO.getUsersForRoomId(uri, projection, sortOrder, db);
                break;
            case SESSION_CHANNEL_ITEM:
                // The session channel room of the item named in the URI.
                cursor = mRoomDAO.getRoomForItemId(uri, projection, db);
                break;
            case MESSAGE_SEARCH:
            case MESSAGE_CHANNEL:
                // Both message variants go to queryMessages, which reads its bounds from query
                // parameters and does not apply the caller's selection.
                cursor = queryMessages(db, uri, projection, sortOrder);
                break;
            case MESSAGE_LATEST:
                // The newest message of the room created at or before the block_time query
                // parameter: rows are ordered by index descending with a limit of one.
                SQLiteQueryBuilder latest = new SQLiteQueryBuilder();
                latest.setTables("message");
                cursor = latest.query(db, projection, "message.room_id = ? AND message.created <= ?",
                        args(last, uri.getQueryParameter("block_time")), null, null, "message.message_index DESC", "1");
                break;

            case FILTER_LIST:
                // FILTER_LIST and FILTER_ITEM_COUNT sort by filter_name unless the caller gives an
                // order.
                cursor = mFilterDAO.getFilterByListId(uri, projection, orDefault(sortOrder, "filter_name"), db);
                break;
            case FILTER_ITEM:
                cursor = mFilterDAO.getExhibitorCategoryByItemId(uri, projection, sortOrder, db);
                break;
            case FILTER_ITEM_COUNT:
                cursor = mFilterDAO.getItemCountByFilterGroupId(uri, projection, db, orDefault(sortOrder, "filter_name"));
                break;
            case FILTER_ITEM_COUNT_SEARCH:
                cursor = mFilterDAO.getItemCountByGroupIdSearch(uri, projection, sortOrder, db);
                break;
            case FILTER_GROUP:
                cursor = mFilterDAO.getFilterGroupByGroupId(uri, projection, db);
                break;

            case ITEM_RELATIONSHIP_SOURCE:
                // Items that the source in the last segment points to; the join follows
                // target_item_id, and only complete item rows count.
                cursor = query(db, "items JOIN item_relationship ON items.id = item_relationship.target_item_id", projection,
                        "item_relationship.source_item_id = ? AND items.complete = 1", args(last), selection,
                        selectionArgs, sortOrder);
                break;
            case ITEM_RELATIONSHIP_TARGET:
                // The reverse direction. An optional TYPE query parameter adds a condition on the
                // relationship type, and its value is bound after the item id to match the order
                // of the ? marks.
                String type = uri.getQueryParameter("TYPE");
                cursor = query(db, "items JOIN item_relationship ON items.id = item_relationship.source_item_id", projection,
                        "item_relationship.target_item_id = ? AND items.complete = 1"
                                + (type == null ? "" : " AND item_relationship.item_relationship_type = ?"),
                        type == null ? args(last) : args(last, type), selection, selectionArgs, sortOrder);
                break;
            case ITEM_RATINGS_ITEM:
                // Enabled ratings of the item, each with the rater's user row and the item's
                // complete row where those exist.
                cursor = query(db, RATINGS_JOIN, projection, "item_ratings.item_id = ? AND item_ratings.is_disabled = 0",
                        args(last), selection, selectionArgs, sortOrder);
                break;
            case LEAD_LIST:
                // Leads whose capturer is the id returned by StateManager.getUserId, bound as
                // text.
                cursor = query(db, "lead", projection, "lead_capturer_id = ?", args(String.valueOf(StateManager.getUserId(getContext()))),
                        selection, selectionArgs, sortOrder);
                break;
            case NOTIFICATIONS:
                // Notifications with their source user's columns, which are null for a source
                // without a user row.
                cursor = query(db, "notifications LEFT OUTER JOIN user ON notifications.notification_source_id = user.user_id",
                        projection, null, null, selection, selectionArgs, sortOrder);
                break;
            case SURVEYS:
                // Global surveys, each joined with its reference row that has no item id, or with
                // null reference columns when there is no such row.
                cursor = query(db, "surveys LEFT OUTER JOIN survey_reference ON surveys.survey_id = survey_reference.survey_id"
                        + " AND ifnull(survey_reference.item_id, '') = ''", projection, "surveys.is_global = 1", null, selection,
                        selectionArgs, sortOrder);
                break;
            case SURVEYS_ITEM:
                // An item's surveys, matched three ways: by surveys.item_id, through
                // survey_list_mapping for the item's list, or by the item's comma-separated
                // survey_ids. The four args bind the join's ? first and then the three in WHERE,
                // in SQL order. Commas are added around both sides, so survey 12 is found in 3,12
                // (as ,12, inside ,3,12,) while survey 1 is not.
                cursor = query(db, "surveys LEFT OUTER JOIN survey_reference ON surveys.survey_id = survey_reference.survey_id"
                                + " AND survey_reference.item_id = ?", projection,
                        "surveys.item_id = ? OR surveys.survey_id IN (SELECT survey_id FROM survey_list_mapping"
                                + " WHERE list_id IN (SELECT list_id FROM items WHERE id = ?))"
                                + " OR instr(',' || ifnull((SELECT survey_ids FROM items WHERE id = ? AND complete = 1), '')"
                                + " || ',', ',' || surveys.survey_id || ',') > 0",
                        args(last, last, last, last), selection, selectionArgs, sortOrder);
                break;
            case HASHTAG_SEARCH:
                // Hashtags beginning with the trimmed last segment, highest count first by
                // default; for example, sum gives sum%.
                cursor = query(db, "hashtag", projection, "name LIKE ?", args(last.trim() + "%"), selection, selectionArgs,
                        orDefault(sortOrder, "count DESC"));
                break;
            case GLOBAL_SEARCH:
                // The last segment is the raw search text, which queryGlobalSearch splits into
                // words.
                cursor = queryGlobalSearch(db, last, projection, sortOrder);
                break;
            case BEACON_MESSAGES_IDS:
                // Distinct rows of the caller's projection and selection; no URI condition
                // applies.
                SQLiteQueryBuilder distinct = new SQLiteQueryBuilder();
                distinct.setTables("beacon_messages");
                distinct.setDistinct(true);
                cursor = distinct.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case GROUP_NOT_HARDCODED:
                // Groups other than the two ids that UserDAO keeps as constants, bound as text.
                cursor = query(db, "group_app", projection, "group_id NOT IN (?, ?)",
                        args(String.valueOf(UserDAO.YOUR_MATCHES_ID), String.valueOf(UserDAO.ALL_GROUP_ID)), selection,
                        selectionArgs, sortOrder);
                break;
            case EVENT_UPDATER:
                // The reset URI has no rows to read.
                throw new IllegalArgumentException("Unknown uri: " + uri);
            default:
                // Any other code reads the plain table that rowsOf gives; for example, poll/7
                // becomes the poll table with poll_id = ? bound to 7.
                Selection rows = rowsOf(uri);
                cursor = query(db, rows.table, projection, rows.where, rows.args, selection, selectionArgs, sortOrder);
        }
        if (cursor != null) {
            // Set only on a non-null cursor, so a null result passes through untouched.
            cursor.setNotificationUri(getContext().getContentResolver(), rootOf(uri));
        }
        return cursor;
    }

    private static String orDefault(String sortOrder, String defaultSortOrder) {
        // A null, empty or whitespace-only order counts as none; for example, a single space takes
        // the default.
        return StringUtils.isBlank(sortOrder) ? defaultSortOrder : sortOrder;
    }

    private static String[] args(String... args) {
        // Varargs hand back the array directly, so calls read as args(a, b) instead of new
        // String[]{a, b}.
        return args;
    }

    /**
     * Runs the query with the URI's own condition and the caller's selection both applied.
     */
    private static Cursor query(SQLiteDatabase db, String tables, String[] projection, String where, String[] whereArgs,
                                String selection, String[] selectionArgs, String sortOrder) {
        // A fresh builder per call keeps the tables of one query from leaking into the next.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);
        // The URI's args come first in the merged array because its condition comes first in the
        // combined WHERE. ArrayUtils.addAll returns a copy of the other array when one is null,
        // and null when both are.
        return builder.query(db, projection, combine(where, selection), ArrayUtils.addAll(whereArgs, selectionArgs),
                null, null, sortOrder);
    }

    /**
     * Example: id = ? and a caller's a = 1 OR b = ? give (id = ?) AND (a = 1 OR b = ?), and the
     * parentheses stop the caller's OR from escaping the URI's condition. If either side is blank
     * the other is returned unchanged, and if both are blank the selection is returned, possibly
     * null.
     */
    private static String combine(String where, String selection) {
        if (StringUtils.isBlank(where)) {
            return selection;
        }
        if (StringUtils.isBlank(selection)) {
            return where;
        }
        return "(" + where + ") AND (" + selection + ")";
    }

    /**
     * Direct messages (message/search) and channel messages with their senders (message/channel)
     * of a room from beginIndex on, up to endIndex when given, of the types shown in chat.
     */
    private Cursor queryMessages(SQLiteDatabase db, Uri uri, String[] projection, String sortOrder) {
        String tables = BLOCKED_MESSAGE_JOIN;
        // The user join is added only when the last segment equals PATH_CHANNEL, so message/search
        // rows come without sender columns.
        if (BaseDatabaseTable.PATH_CHANNEL.equals(uri.getLastPathSegment())) {
            tables += " LEFT OUTER JOIN user ON message.user_id = user.user_id";
        }
        List<String> args = new ArrayList<>();
        // With room_id 9, begin_index 20 and end_index 40 as query parameters, the rows are room
        // 9's messages with index 20 to 40 inclusive; with no end_index, the range has no upper
        // bound.
        String where = "message.room_id = ? AND message.message_index >= ?";
        args.add(uri.getQueryParameter(MessageTable.ROOM_ID));
        args.add(uri.getQueryParameter(MessageTable.BEGIN_INDEX));
        String endIndex = uri.getQueryParameter(MessageTable.END_INDEX);
        if (endIndex != null) {
            where += " AND message.message_index <= ?";
            args.add(endIndex);
        }
        where += " AND message.type IN " + MessageTable.getValidTypes();
        // The type list is placed in the SQL text itself, not bound, and the caller's selection
        // and args are passed as null.
        return query(db, tables, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
    }

    /**
     * Each word of the query matches the words starting with it. The search table keeps its id as
     * the row id.
     */
    private Cursor queryGlobalSearch(SQLiteDatabase db, String searchQuery, String[] projection, String sortOrder) {
        // Each whitespace-separated word loses every character that is not a letter or digit and
        // gets a trailing * for a prefix match; for example, O'Brien lab-3 becomes OBrien* lab3*.
        // Words left empty are dropped.
        StringBuilder match = new StringBuilder();
        for (String word : searchQuery.split("\\s+")) {
            String token = word.replaceAll("[^\\p{L}\\p{N}]", "");
            if (!token.isEmpty()) {
                match.append(match.length() > 0 ? " " : "").append(token).append('*');
            }
        }
        // The projection is copied so that renaming the id column does not change the caller's
        // array.
        String[] columns = projection == null ? null : Arrays.copyOf(projection, projection.length);
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                if ("global_search_table._id".equals(columns[i])) {
                    columns[i] = "global_search_table.rowid AS _id";
                }
            }
        }
        // When no word survives, a quoted empty phrase is bound instead of an empty match string.
        // Items join only on complete rows, so hits on other items carry null item columns.
        return query(db, "global_search_table LEFT OUTER JOIN user ON global_search_table.global_search_user_id = user.user_id"
                        + " LEFT OUTER JOIN items ON global_search_table.global_search_item_id = items.id AND items.complete = 1",
                columns, "global_search_table MATCH ?", args(match.length() > 0 ? match.toString() : "\"\""), null, null,
                sortOrder);
    }

    /**
     * The table of a URI and the condition that narrows it to the rows the URI names.
     */
    private static class Selection {
        /**
         * The table comes from TABLES; where is a WHERE fragment with ? marks, or null; args holds
         * one value per mark, in order.
         */
        String table;
        String where;
        String[] args;

        Selection(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }

    /**
     * Used by insert, update, delete and the default query case. It calls match again, so an
     * unknown URI throws here too.
     */
    private Selection rowsOf(Uri uri) {
        // The two-wildcard patterns below read segments by position; the other cases bind the last
        // segment.
        List<String> segments = uri.getPathSegments();
        // Looked up before the switch, so every case uses the table of the URI's root, and channel
        // URIs resolve to message.
        String table = TABLES.get(segments.get(0));
        String last = uri.getLastPathSegment();
        switch (match(uri)) {
            case ITEM_ID:
                return new Selection(table, "id = ?", last);
            case LIST_ID:
                return new Selection(table, "list_id = ?", last);
            case USER_ID:
                return new Selection(table, "user_id = ?", last);
            case ACTIVITY_ID:
                return new Selection(table, "activity_id = ?", last);
            case ACTIVITY_BY_GROUP:
                return new Selection(table, "activity_group_id = ?", last);
            case ACTIVITY_MAPPING:
                return new Selection(table, "mapping_id = ?", last);
            case ACTIVITY_GROUP_ID:
                return new Selection(table, "activity_group_id = ?", last);
            case ACTIVITY_GROUP_GROUPING:
                return new Selection(table, "grouping_id = ?", last);
            case ROOM_ID:
                return new Selection(table, "room_id = ?", last);
            case ROOM_UPDATE_COUNT:
                // room/update_count/12/5 narrows to room 12; the last segment is not read here.
                return new Selection(table, "room_id = ?", segments.get(2));
            case ROOM_USER_ROOM:
            case MESSAGE_ROOM:
                // Room members and messages both use room_id as the column name, so one case
                // serves both tables.
                return new Selection(table, "room_id = ?", last);
            case ROOM_USER_USER:
            case BLOCKED_USER_ID:
                // Room members of a user and a blocked user both use user_id as well.
                return new Selection(table, "user_id = ?", last);
            case MESSAGE_ROOM_INDEX:
                // message/room_id/12/message_index/40 narrows to index 40 of room 12.
                return new Selection(table, "room_id = ? AND message_index = ?", segments.get(2), last);
            case MESSAGE_ITEM:
                // Messages of every room that the session_channel table links to the item.
                return new Selection(table, "room_id IN (SELECT room_id FROM session_channel WHERE item_id = ?)", last);
            case SESSION_CHANNEL_ITEM:
                return new Selection(table, "item_id = ?", last);
            case FILTER_LIST:
                return new Selection(table, "list_id = ?", last);
            case FILE_LIST:
                return new Selection(table, "file_list_id = ?", last);
            case ITEM_FILE_ITEM:
                return new Selection(table, "item_file_item_id = ?", last);
            case ITEM_FILE_ID:
                return new Selection(table, "item_file_id = ?", last);
            case ITEM_RELATIONSHIP_ID:
                return new Selection(table, "item_relationship_id = ?", last);
            case ITEM_RATINGS_ITEM:
                return new Selection(table, "item_id = ?", last);
            case LEAD_TEMP:
                return new Selection(table, "lead_temp_id = ?", last);
            case LEAD_ID:
                return new Selection(table, "lead_id = ?", last);
            case SHOWUP_ITEM:
                return new Selection(table, "session_id = ?", last);
            case SURVEY_QUESTIONS_SURVEY:
                return new Selection(table, "survey_id = ?", last);
            case SURVEY_QUESTION_ID:
                return new Selection(table, "question_id = ?", last);
            case POLL_ITEM:
                return new Selection(table, "poll_item_id = ?", last);
            case POLL_ID:
                return new Selection(table, "poll_id = ?", last);
            case USER_SYNC_TYPE:
                // user_sync/type/A/B binds A to type and B to mapping_id.
                return new Selection(table, "type = ? AND mapping_id = ?", segments.get(2), last);
            default:
                // Root-only codes, and codes without a case here, fall through to the whole table,
                // narrowed only by the caller's selection; a root missing from TABLES throws.
                if (table == null) {
                    throw new IllegalArgumentException("Unknown uri: " + uri);
                }
                return new Selection(table, null);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Runs before the database is opened, so an unknown URI throws first.
        Selection rows = rowsOf(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Writes to the user table first try an update of the stored user, and return the URI
        // itself rather than a row URI when a row was updated.
        if ("user".equals(rows.table) && updateUser(db, values)) {
            notifyChange(uri);
            return uri;
        }
        if ("survey_reference".equals(rows.table) && values.getAsString("item_id") == null) {
            // A survey not tied to an item is kept under the empty item id.
            values = new ContentValues(values);
            // Set on the copy made above, so the caller's values stay as given; the SURVEYS join
            // finds such rows through ifnull(item_id, '') = ''.
            values.put("item_id", "");
        }
        // insert returns -1 when SQLite refuses the row; observers are still told, and null is
        // returned instead of a row URI.
        long id = db.insert(rows.table, null, values);
        notifyChange(uri);
        // For example, row id 42 inserted through the poll URI gives poll/42.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Users are written over the stored row of the same user, if there is one. A user that is not
     * complete leaves a complete row complete.
     */
    private static boolean updateUser(SQLiteDatabase db, ContentValues values) {
        // Without a user_id there is no row to match, so the caller goes on to insert.
        String userId = values.getAsString("user_id");
        if (userId == null) {
            return false;
        }
        // This is a copy, so the full values, is_complete included, still reach the insert when no
        // row is updated.
        ContentValues update = new ContentValues(values);
        Integer complete = update.getAsInteger("is_complete");
        // Example: is_complete 0 sent for a stored complete user is dropped from the update, so
        // the row keeps 1; a value of 1 is written as given.
        if (complete == null || complete == 0) {
            update.remove("is_complete");
        }
        return db.update("user", update, "user_id = ?", args(userId)) > 0;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Inside applyBatch a set already exists, and this call leaves the telling to applyBatch.
        boolean inBatch = mBatchChanges.get() != null;
        if (!inBatch) {
            mBatchChanges.set(new LinkedHashSet<Uri>());
        }
        // If setTransactionSuccessful is not reached, as when an insert throws, endTransaction
        // rolls the transaction back.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // Each row goes through insert, including its user update-first handling, and adds
                // its root to the set instead of telling at once.
                insert(uri, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (!inBatch) {
                // Told after endTransaction, even when an insert threw; for example, 500 rows into
                // one table yield a single notification.
                notifyBatch();
            }
        }
        // The count is the number of values given, not the number of rows written.
        return values.length;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Example: item/5 with a caller selection x = ? gives (id = ?) AND (x = ?), bound to 5 and
        // then the caller's args.
        Selection rows = rowsOf(uri);
        int count = mOpenHelper.getWritableDatabase().update(rows.table, values, combine(rows.where, selection),
                ArrayUtils.addAll(rows.args, selectionArgs));
        // Told even when no row matched.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Checked before rowsOf, so the reset never reaches the table lookup.
        if (match(uri) == EVENT_UPDATER) {
            mOpenHelper.clearDatabase(db);
            // The base URI is told directly, even inside a batch, and 0 is returned rather than a
            // row count.
            getContext().getContentResolver().notifyChange(BaseDatabaseTable.BASE_CONTENT_URI, null);
            return 0;
        }
        Selection rows = rowsOf(uri);
        // A URI that names rows deletes only those rows, while a root URI with no selection
        // deletes the whole table.
        int count = db.delete(rows.table, combine(rows.where, selection), ArrayUtils.addAll(rows.args, selectionArgs));
        notifyChange(uri);
        return count;
    }

    /**
     * All operations run in one transaction; observers hear of the changes once it is committed.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Replaces any set already on this thread, so nested bulkInsert calls collect into this
        // one.
        mBatchChanges.set(new LinkedHashSet<Uri>());
        db.beginTransaction();
        try {
            // super.applyBatch calls this provider's insert, update and delete for each operation,
            // so their changes land in the set.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            // An operation that throws rolls the transaction back, yet the roots collected so far
            // are still told.
            db.endTransaction();
            notifyBatch();
        }
    }

    /**
     * The root URI of the URI's table. Cursors watch it, and changes are told on it, so any change
     * of a table reaches every cursor of it.
     */
    private static Uri rootOf(Uri uri) {
        // Example: room/type/dm and room/7 both give BASE_CONTENT_URI/room.
        String root = uri.getPathSegments().get(0);
        // Channel URIs are told as message, so they reach the cursors of the message table they
        // share.
        if (BaseDatabaseTable.PATH_CHANNEL.equals(root)) {
            root = BaseDatabaseTable.PATH_MESSAGE;
        }
        return BaseDatabaseTable.BASE_CONTENT_URI.buildUpon().appendPath(root).build();
    }

    /**
     * Every insert, update and delete ends here, with the URI first reduced to its root.
     */
    private void notifyChange(Uri uri) {
        Uri root = rootOf(uri);
        Set<Uri> batch = mBatchChanges.get();
        // Non-null only on a thread inside bulkInsert or applyBatch; the LinkedHashSet keeps each
        // root once, in order of first change.
        if (batch != null) {
            batch.add(root);
        } else {
            getContext().getContentResolver().notifyChange(root, null);
        }
    }

    /**
     * Called only by bulkInsert and applyBatch, after their transaction ends.
     */
    private void notifyBatch() {
        Set<Uri> changes = mBatchChanges.get();
        // Cleared before telling, so later writes on this thread notify at once again, even if a
        // notification throws.
        mBatchChanges.remove();
        for (Uri uri : changes) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
