/*
 * Stores users through DBLoader and notifies observers of the tables that show user data, and
 * gives the provider its user queries. Every caching path goes through cacheAllUsers, which files
 * users under a group id. The id defaults to ALL_GROUP_ID, and both follower methods cache the
 * users first, then the relation. Most query helpers take an id or search term from the request
 * Uri. Several check that id with DAOUtils.isValidId and return null when it fails, instead of
 * running a query. Many build raw SQL from the projection and sortOrder strings and keep only
 * complete, non-guest users.
 */
package me.welretor.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.cache.DBLoader;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.model.BaseModel;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.ArrayUtils;
import org.apache.commons.lang3.repacked.StringUtils;

public class UserDAO extends BaseDao {

    public static final int YOUR_MATCHES_ID = 0;
    /**
     * Default group id for users cached without a group; cacheAllUsers passes it as "1" when id is
     * null.
     */
    public static final int ALL_GROUP_ID = 1;


    /**
     * Runs cacheAllUsers before the follower link is written, so the linked user rows are already
     * stored.
     */
    public void cacheFollowers(Context context, List<User> usersFollowing, String userId) {
        DBLoader dbLoader = new DBLoader(context);
        cacheAllUsers(context, usersFollowing, null);
        dbLoader.cacheFollowers(usersFollowing, userId);
    }

    public void cacheFollowing(Context context, List<User> usersFollowing, String userId) {
        cacheAllUsers(context, usersFollowing, null);
        DBLoader dbLoader = new DBLoader(context);
        dbLoader.cacheFollowing(usersFollowing, userId);
    }

    public void cacheAllUsers(Context context, List<User> user, String id) {
        ContentResolver contentResolver = context.getContentResolver();
        DBLoader dbLoader = new DBLoader(context);
        // A null id files the users under ALL_GROUP_ID.
        dbLoader.cacheAllUsers(user, (id == null) ? String.valueOf(ALL_GROUP_ID) : id);
        contentResolver.notifyChange(UserTable.CONTENT_URI, null);
        contentResolver.notifyChange(UserTable.LEADERBOARD_URI, null);
        // The room Uri is notified as well, so room screens that show user data are refreshed.
        contentResolver.notifyChange(RoomTable.CONTENT_URI, null);
    }

    @Override
    public String type() {
        return "User";
    }

    @Override
    public void cache(Context context, BaseModel obj, Object... optional) throws Exception {
        User user = (User) obj;
        // When the cached user is the signed-in user, the in-memory copy held by the application
        // is updated as well. This requires context to be the WelreTorApplication instance.
        if (user.getId().equalsIgnoreCase(StateManager.getUserId(context))) {
            ((WelreTorApplication)context).updateUser(user);
        }
        ContentResolver contentResolver = context.getContentResolver();
        List<User> users = new ArrayList<>();
        users.add(user);

        // The single user goes through the same path as a list, under the default group.
        cacheAllUsers(context, users, null);
        // Beyond the general notifications from cacheAllUsers, observers of this user's own Uri
        // are told, as are those of the leads, room, message and blocked-user tables.
        contentResolver.notifyChange(UserTable.buildGetByUserId(user.getId()), null);
        contentResolver.notifyChange(LeadsTable.CONTENT_URI, null);
        contentResolver.notifyChange(RoomTable.CONTENT_URI, null);
        contentResolver.notifyChange(MessageTable.CONTENT_URI, null);
        contentResolver.notifyChange(ChannelBlockUserTable.CONTENT_URI, null);
    }


    /**
     * The incoming selection and selectionArgs are not used; a fixed filter replaces them. The
     * term is the third path segment and is wrapped in % to match anywhere in the text, so "ann"
     * matches "Joanne". The first_name||" "||last_name test lets a full name such as "Ann Lee"
     * match. The six arguments fill the six LIKE placeholders in order.
     */
    protected Cursor searchUser(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, SQLiteDatabase db) {
        String search = uri.getPathSegments().get(2);
        selection = "is_guest = 0 AND ( title LIKE ? OR first_name LIKE  ? OR last_name LIKE ? OR company LIKE  ? OR bio LIKE ? OR first_name||\" \"||last_name LIKE ? )  AND is_complete=1 AND is_disabled = 0";
        search = "%" + search + "%";
        String [] searchArgs = {search,search,search,search,search,search};
        return db.query("user", projection, selection,searchArgs, null, null, sortOrder);

    }

    /**
     * Column names from the projection and the sortOrder text are pasted straight into the SQL, so
     * both must be valid SQL fragments. Disabled users are left out, which the leaderboard queries
     * do not do.
     */
    protected Cursor getAllUsers(String[] projection, String sortOrder, SQLiteDatabase db) {
        final String DISTINCT_QUERY = DAOUtils.getColumsfromProj(projection);
        String[] selectionArgs = null;
        String WHERE_QUERY  = "first_name is not null AND is_complete = 1 AND is_guest = 0 AND is_disabled = 0";
        String query = "SELECT distinct " + DISTINCT_QUERY + " FROM user where " + WHERE_QUERY + " order by " + sortOrder;
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * The search term is a prefix match on fullname, so "Jo" becomes "Jo%". ExcludedUserIds is a
     * comma list, split into one placeholder per id. The arguments are joined search first, then
     * excluded ids, to follow the order of the placeholders; with neither given, selectionArgs is
     * null. Grouping by user_id leaves one row per user.
     */
    protected Cursor getUserMention(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
            String search = uri.getQueryParameter("search");
            String userExcludeList = uri.getQueryParameter("ExcludedUserIds");
            String selection = "first_name is not null";
            String[]argsSearch = null;
            String[]argsUserExclude = null;
            if (StringUtils.isNotBlank(search)) {
                search = search + "%";
                argsSearch = new String[]{search};
                selection += " AND (fullname LIKE ? )";
            }
            if(StringUtils.isNotBlank(userExcludeList))
            {
                argsUserExclude = userExcludeList.split(",");
                selection = selection+" AND user_id NOT IN ("+DAOUtils.makePlaceholders(argsUserExclude.length)+")";
            }
            String [] selectionArgs = ArrayUtils.addAll(argsSearch,argsUserExclude);
            SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
            sQB.setTables("user");
            return sQB.query(db, projection, selection, selectionArgs, "user_id", null, sortOrder);
    }

    protected Cursor getGlobalLeaderBoard(String[] projection, String sortOrder, SQLiteDatabase db) {
        final String DISTINCT_QUERY = DAOUtils.getColumsfromProj(projection);
        String WHERE_QUERY = "first_name is not null AND is_complete = 1 AND is_guest = 0";
        // Returns at most the first 20 users in sortOrder.
        String query = "SELECT distinct " + DISTINCT_QUERY + " FROM user where " + WHERE_QUERY + " order by " + sortOrder + " LIMIT 20";
        return db.rawQuery(query,null);
    }

    protected Cursor getLeaderBoardForGroup(Uri uri, String[] projection,
                                            String sortOrder, SQLiteDatabase db) {
        // An invalid group id returns null, not an empty cursor.
        String groupId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(groupId)) {
            return null;
        }
        final String DISTINCT_QUERY = DAOUtils.getColumsfromProj(projection);
        // The WHERE test on user_group.group_id drops users with no membership row, so despite the
        // outer join only members of the group are returned, at most 20.
        String WHERE_QUERY = "first_name is not null AND user_group.group_id = ? AND is_complete =1 AND is_guest = 0";
        String query = "SELECT distinct " + DISTINCT_QUERY + " FROM user LEFT OUTER JOIN user_group ON user.user_id" +
                " = user_group.group_user_id " +
                "where " + WHERE_QUERY + " order by " + sortOrder + " LIMIT 20";
        String[] selectionArgs = new String[]{groupId};
        return db.rawQuery(query, selectionArgs);
    }


    protected Cursor getUserByID(Uri uri, String[] projection, SQLiteDatabase db) {
        String userID = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(userID)) {
            return null;
        }
        // Only complete users are returned, so an id whose row has is_complete = 0 gives an empty
        // cursor.
        String WHERE_QUERY = "user_id = ? AND is_complete= 1";
        final String DISTINCT_QUERY = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + DISTINCT_QUERY + " FROM user where " + WHERE_QUERY;
        String[] selectionArgs = new String[]{userID};
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * The id is not checked here. The outer join adds channel_blocked_user columns, which are null
     * for a user with no block row; a user with several block rows comes back once per row.
     */
    protected Cursor getChannelUserByID(Uri uri, String[] projection, SQLiteDatabase db) {
        String userID = uri.getLastPathSegment();

        String WHERE_QUERY = "user.user_id = ? AND is_complete= 1";

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("user LEFT OUTER JOIN channel_blocked_user ON user.user_id = channel_blocked_user.user_id");

        return sqLiteQueryBuilder.query(db,projection,WHERE_QUERY, new String[]{userID},null,null, null, null);
    }

    protected Cursor getMultipleUserByIDS(Uri uri, String[] projection, SQLiteDatabase db) {
        // One invalid id among the comma-separated ids makes the whole request return null. The
        // ids are then bound one to one with the generated placeholders.
        String[] userIds = uri.getLastPathSegment().split(",");

        for (String tempId : userIds) {
            if (!DAOUtils.isValidId(tempId)) {
                return null;
            }
        }
        String WHERE_QUERY = "user_id IN (" + DAOUtils.makePlaceholders(userIds.length) + ") AND is_complete =1";
        final String DISTINCT_QUERY = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + DISTINCT_QUERY + " FROM user where " + WHERE_QUERY;
        return db.rawQuery(query, userIds);
    }


    /**
     * Besides group membership, the user must have both a first and a last name.
     */
    protected Cursor getUserForGroup(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        String groupId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(groupId)) {
            return null;
        }
        final String DISTINCT_QUERY = DAOUtils.getColumsfromProj(projection);
        String WHERE_QUERY = "first_name is not null AND user_group.group_id = ? AND is_complete =1 AND first_name is not null AND last_name is not null AND is_complete =1 AND is_guest = 0";
        String query = "SELECT distinct " + DISTINCT_QUERY + " FROM user LEFT OUTER JOIN user_group ON user.user_id" +
                " = user_group.group_user_id " +
                "where " + WHERE_QUERY + " order by " + sortOrder;
        String[] selectionArgs = new String[]{groupId};
        return db.rawQuery(query, selectionArgs);
    }

    protected Cursor getBoothStaff(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        final List<String> pathSegments = uri.getPathSegments();
        // The item id is the second-to-last path segment; for segments [x, 42, y] it is "42".
        String itemId = pathSegments.get(pathSegments.size() - 2);
        if (!DAOUtils.isValidId(itemId)) {
            return null;
        }
        String selection = "item_id = ? AND is_complete = 1";
        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("user LEFT OUTER JOIN user_exhibitor_mapping ON user.user_id = user_exhibitor_mapping.user_id");
        // Distinct collapses duplicate rows that repeated mapping entries would give.
        sQB.setDistinct(true);
        return sQB.query(db, projection, selection, new String[]{itemId}, null, null, sortOrder);
    }

    /**
     * Reads only the mapping table, so ids come back even for users whose user row is incomplete
     * or absent.
     */
    protected Cursor getBoothStaffIds(Uri uri, String[] projection, SQLiteDatabase db) {
        final List<String> pathSegments = uri.getPathSegments();
        String itemId = pathSegments.get(pathSegments.size() - 2);
        if (!DAOUtils.isValidId(itemId)) {
            return null;
        }
        String selection = "item_id = ?";
        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("user_exhibitor_mapping");
        sQB.setDistinct(true);
        return sQB.query(db, projection, selection, new String[]{itemId}, null, null, null);
    }
}
