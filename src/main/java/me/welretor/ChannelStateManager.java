/*
 * Keeps chat state in its own SharedPreferences file through static methods, each reached through
 * the application context so any Context gives the same file. Per-room values use a key prefix
 * joined to the room id; for example, room "abc" gives "latest_message_abc". Each setter commits
 * its own apply. clearRoomState drops one room's three values, while clearChannelState empties the
 * whole file, including the active room, the new-message flag and the deleted users.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The chat state kept on the device: per room the index of the last message seen and of the last
 * message known, whether its notifications are on; the room on screen, the new-message flag and
 * the users found deleted.
 */
public class ChannelStateManager {

    /**
     * The file name differs from the ones StateManager uses, so StateManager.clearSharedPref
     * leaves chat state in place.
     */
    private static final String PREFS = "channel_state";
    private static final String NEW_MESSAGE = "new_message";
    private static final String ACTIVE_ROOM = "active_room";
    private static final String DELETED_USERS = "deleted_users";
    private static final String LATEST_MESSAGE = "latest_message_";
    private static final String LAST_RECEIVED_MESSAGE = "last_received_message_";
    private static final String NOTIFICATION_SETTING = "notification_setting_";

    private ChannelStateManager() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setNewMessageReceive(Context context, boolean received) {
        getPreferences(context).edit().putBoolean(NEW_MESSAGE, received).apply();
    }

    public static boolean hasNewMessage(Context context) {
        return getPreferences(context).getBoolean(NEW_MESSAGE, false);
    }

    /**
     * The index of the last message the user has seen in the room.
     */
    public static void setLatestMessageForRoomId(Context context, String roomId, int messageIndex) {
        getPreferences(context).edit().putInt(LATEST_MESSAGE + roomId, messageIndex).apply();
    }

    /**
     * Both indexes read 0 for a room never set, and neither setter changes the other index.
     */
    public static int getLatestMessageForRoomId(Context context, String roomId) {
        return getPreferences(context).getInt(LATEST_MESSAGE + roomId, 0);
    }

    /**
     * The index of the last message known to exist in the room.
     */
    public static void setLastReceivedMessageForRoomId(Context context, String roomId, int messageIndex) {
        getPreferences(context).edit().putInt(LAST_RECEIVED_MESSAGE + roomId, messageIndex).apply();
    }

    public static int getLastReceivedMessageForRoomId(Context context, String roomId) {
        return getPreferences(context).getInt(LAST_RECEIVED_MESSAGE + roomId, 0);
    }

    public static void setNotificationSettingForRoomId(Context context, String roomId, boolean enabled) {
        getPreferences(context).edit().putBoolean(NOTIFICATION_SETTING + roomId, enabled).apply();
    }

    /**
     * Notifications count as on for a room until set off, and clearRoomState turns them back on by
     * removing the key.
     */
    public static boolean getNotificationSettingForRoomid(Context context, String roomId) {
        return getPreferences(context).getBoolean(NOTIFICATION_SETTING + roomId, true);
    }

    public static void setActiveRoomId(Context context, String roomId) {
        getPreferences(context).edit().putString(ACTIVE_ROOM, roomId).apply();
    }

    /**
     * Null when no room is active, including after removeActiveRoomId or clearChannelState.
     */
    public static String getCurrentActiveRoom(Context context) {
        return getPreferences(context).getString(ACTIVE_ROOM, null);
    }

    public static void removeActiveRoomId(Context context) {
        getPreferences(context).edit().remove(ACTIVE_ROOM).apply();
    }

    public static Set<String> getDeletedUsers(Context context) {
        // Copies the stored set, since the set SharedPreferences hands back must not be changed;
        // callers can edit the copy freely. Empty when none are stored.
        return new HashSet<>(getPreferences(context).getStringSet(DELETED_USERS, new HashSet<String>()));
    }

    public static void setDeletedUsers(Context context, Set<String> deletedUsers) {
        // Stores a copy, so later changes to the caller's set are not saved until this is called
        // again. The whole set is replaced, not added to.
        getPreferences(context).edit().putStringSet(DELETED_USERS, new HashSet<>(deletedUsers)).apply();
    }

    public static void clearRoomState(Context context, String roomId) {
        getPreferences(context).edit()
                .remove(LATEST_MESSAGE + roomId)
                .remove(LAST_RECEIVED_MESSAGE + roomId)
                .remove(NOTIFICATION_SETTING + roomId)
                .apply();
    }

    public static void clearChannelState(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
