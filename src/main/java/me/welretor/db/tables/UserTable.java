/*
 * Defines the user table, one row per user id. Each row holds profile text, social account ids,
 * connection and role flags, follow state, and leaderboard score, points and rank. The builders
 * produce URIs for one user, several users at once, a group's users, a group leaderboard, text and
 * mention searches, and follow lists. The static checks classify a URI by its first one or two
 * path segments.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Schema and content URIs for the users of the event. A row written from the full user is
 * complete; a user only known as the source of something is not, and its row keeps what a
 * complete write stored.
 */
public class UserTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).build();

    /**
     * Nested under the user base URI, so every leaderboard URI carries the PATH_USER segment
     * before PATH_LEADERBOARD.
     */
    public static final Uri LEADERBOARD_URI = CONTENT_URI.buildUpon().appendPath(PATH_LEADERBOARD).build();

    public interface UserColumns {
        String USER_ID = "user_id";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String USER_NAME = "user_name";
        String EMAIL_ADDRESS = "email_address";
        String IMAGE_URL = "image_url";
        String TITLE = "title";
        String COMPANY = "company";
        String CITY = "city";
        String BIO = "bio";
        String PHONE = "phone";
        String FACEBOOK_USER_ID = "facebook_user_id";
        String TWITTER_USER_NAME = "twitter_user_name";
        String LINKED_IN_ID = "linked_in_id";
        String REGISTRATION_ID = "registration_id";
        String IS_OAUTH_CONNECTED_TO_FACEBOOK = "is_oauth_connected_to_facebook";
        String IS_OAUTH_CONNECTED_TO_TWITTER = "is_oauth_connected_to_twitter";
        String IS_OAUTH_CONNECTED_TO_LINKEDIN = "is_oauth_connected_to_linkedin";
        String WANTS_MESSAGE = "wants_message";
        String IS_FOLLOWED_BY_CURRENT_USER = "is_followed_by_current_user";
        String IS_FOLLOWING_CURRENT_USER = "is_following_current_user";
        String SCORE = "score";
        String POINTS = "points";
        String RANK = "rank";
        String IS_GUEST = "is_guest";
        String IS_EXHIBITOR = "is_exhibitor";
        String IS_SCANNER = "is_scanner";
        String IS_DISABLED = "is_disabled";
        String IS_COMPLETE = "is_complete";
    }

    public static Uri buildGetByUserId(String userId) {
        // The id follows the base directly as one segment. Other user URIs add a marker segment
        // such as PATH_IDS, PATH_GROUP or PATH_SEARCH before their argument.
        return CONTENT_URI.buildUpon().appendPath(userId).build();
    }

    public static Uri buildUserListApi(List<String> userIds) {
        // Whatever createIdsCSV returns is appended as a single encoded segment, so the whole id
        // list reads back as one segment.
        return CONTENT_URI.buildUpon().appendPath(PATH_IDS).appendPath(createIdsCSV(userIds)).build();
    }

    public static Uri buildGetUserInGroup(String groupId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_GROUP).appendPath(groupId).build();
    }

    public static Uri buildLeaderboardForUserGroupUri(String groupId) {
        return LEADERBOARD_URI.buildUpon().appendPath(groupId).build();
    }

    /**
     * The users whose name, title, company or bio holds the query; a null query gives the search
     * URI without one.
     */
    public static Uri buildSearchUri(String query) {
        Uri.Builder builder = CONTENT_URI.buildUpon().appendPath(PATH_SEARCH);
        // With a null query only base/PATH_SEARCH is built. isUserSearch still accepts it, since
        // it needs only the two leading segments.
        if (query != null) {
            builder.appendPath(query);
        }
        return builder.build();
    }

    /**
     * The users whose full name starts with the query, leaving out the given user ids.
     */
    public static Uri buildMentionSearchUri(String query, List<String> excludedUserIds) {
        // The query and the excluded ids travel as query parameters, not path segments. join turns
        // ["a","b"] into "a,b" and an empty list into an empty string, and the builder encodes
        // both values.
        return CONTENT_URI.buildUpon().appendPath(PATH_MENTION).appendQueryParameter("search", query)
                .appendQueryParameter("ExcludedUserIds", StringUtils.join(excludedUserIds, ",")).build();
    }

    public static Uri buildUserFollowingUri(String userId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_USER_FOLLOWING).appendPath(userId).build();
    }

    public static Uri buildUserFollowedByUri(String userId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_USER_FOLLOWED_BY).appendPath(userId).build();
    }

    public static boolean isUserUri(Uri uri) {
        // Checking for an empty path first keeps get(0) from throwing on a URI with no segments.
        return !uri.getPathSegments().isEmpty() && PATH_USER.equals(uri.getPathSegments().get(0));
    }

    public static boolean isUserSearch(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The size check comes first, so get(1) cannot throw on a URI with fewer than two
        // segments. For example, segments PATH_USER, PATH_SEARCH, "ann" return true.
        return segments.size() >= 2 && PATH_USER.equals(segments.get(0)) && PATH_SEARCH.equals(segments.get(1));
    }

    public static boolean isUserListUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Applies the same two-segment test as isUserSearch, but with PATH_GROUP second, the
        // marker buildGetUserInGroup appends.
        return segments.size() >= 2 && PATH_USER.equals(segments.get(0)) && PATH_GROUP.equals(segments.get(1));
    }

    public static boolean isUserFollowing(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Applies the same two-segment test with PATH_USER_FOLLOWING second, the marker
        // buildUserFollowingUri appends after the base.
        return segments.size() >= 2 && PATH_USER.equals(segments.get(0)) && PATH_USER_FOLLOWING.equals(segments.get(1));
    }

    public static void createTable(SQLiteDatabase db) {
        // Every flag and count defaults to 0, because SQLite has no boolean type. user_id is
        // unique with replace, so writing a user again deletes the old row and inserts the new one
        // whole. Any column the new values leave out returns to its default: writing only a name
        // and image for a known user sets is_complete and score back to 0 and drops the stored
        // bio.
        db.execSQL("CREATE TABLE user ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserColumns.USER_ID + " TEXT NOT NULL, "
                + UserColumns.FIRST_NAME + " TEXT, "
                + UserColumns.LAST_NAME + " TEXT, "
                + UserColumns.USER_NAME + " TEXT, "
                + UserColumns.EMAIL_ADDRESS + " TEXT, "
                + UserColumns.IMAGE_URL + " TEXT, "
                + UserColumns.TITLE + " TEXT, "
                + UserColumns.COMPANY + " TEXT, "
                + UserColumns.CITY + " TEXT, "
                + UserColumns.BIO + " TEXT, "
                + UserColumns.PHONE + " TEXT, "
                + UserColumns.FACEBOOK_USER_ID + " TEXT, "
                + UserColumns.TWITTER_USER_NAME + " TEXT, "
                + UserColumns.LINKED_IN_ID + " TEXT, "
                + UserColumns.REGISTRATION_ID + " TEXT, "
                + UserColumns.IS_OAUTH_CONNECTED_TO_FACEBOOK + " INTEGER DEFAULT 0, "
                + UserColumns.IS_OAUTH_CONNECTED_TO_TWITTER + " INTEGER DEFAULT 0, "
                + UserColumns.IS_OAUTH_CONNECTED_TO_LINKEDIN + " INTEGER DEFAULT 0, "
                + UserColumns.WANTS_MESSAGE + " INTEGER DEFAULT 0, "
                + UserColumns.IS_FOLLOWED_BY_CURRENT_USER + " INTEGER DEFAULT 0, "
                + UserColumns.IS_FOLLOWING_CURRENT_USER + " INTEGER DEFAULT 0, "
                + UserColumns.SCORE + " INTEGER DEFAULT 0, "
                + UserColumns.POINTS + " INTEGER DEFAULT 0, "
                + UserColumns.RANK + " INTEGER DEFAULT 0, "
                + UserColumns.IS_GUEST + " INTEGER DEFAULT 0, "
                + UserColumns.IS_EXHIBITOR + " INTEGER DEFAULT 0, "
                + UserColumns.IS_SCANNER + " INTEGER DEFAULT 0, "
                + UserColumns.IS_DISABLED + " INTEGER DEFAULT 0, "
                + UserColumns.IS_COMPLETE + " INTEGER DEFAULT 0, "
                + "UNIQUE (user_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS user");
    }
}
