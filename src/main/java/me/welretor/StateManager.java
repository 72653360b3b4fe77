/*
 * Reads and writes the app's stored state through static methods spread over four
 * SharedPreferences files. The state and device files are reached through the application context;
 * the two sync files are opened by name from the given Context. Objects such as the user, event,
 * settings, groups and map levels go through read and write as JSON from one shared Gson that
 * turns dates into milliseconds, while plain values use the typed getters with a default.
 * EventConfigManager compares the raw event JSON from getCurrentEventJson with its cached copy to
 * decide when to parse again. clearSharedPref empties only the "state" file, and each sync file
 * has its own clear method.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.model.Admin;
import me.welretor.model.Colors;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
import me.welretor.model.MapLevel;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The app's state in SharedPreferences, by key name. Three files: the signed-in user's event state
 * (user, token, event, colours, settings, menu position, ...), which clearSharedPref wipes; what
 * belongs to the device and the person across events (global user, install id, magic-link
 * identifier, hints already shown); and the sync times of the API calls.
 */
public class StateManager {

    /**
     * Four file names. The state and device files are reached through getState and getDevice; the
     * two sync files are opened by name inside the sync-time methods.
     */
    private static final String STATE_PREFS = "state";
    private static final String DEVICE_PREFS = "device_state";
    private static final String API_SYNC_PREFS = "api_sync_times";
    private static final String SYNC_TIME_PREFS = "sync_times";

    /**
     * Keys of the "state" file, which clearSharedPref empties. Keys ending in "_" are prefixes
     * joined to an id or a name; for example, CONFIG_DOWNLOADED_AT with event id 42 gives
     * "config_downloaded_at_42".
     */
    private static final String USERNAME = "username";
    private static final String USER = "user";
    private static final String USER_ID = "user_id";
    private static final String LOGGED_IN = "logged_in";
    private static final String PASSWORD_TOKEN = "password_token";
    private static final String CURRENT_EVENT = "current_event";
    private static final String COLOR = "color_";
    private static final String PRIMARY_COLOR_NAME = "primary";
    private static final String MENU_SELECTED_ITEM = "menu_selected_item";
    private static final String MENU_SCROLL_POSITION = "menu_scroll_position";
    private static final String MENU_SCROLL_POSITION_OFFSET = "menu_scroll_position_offset";
    private static final String ASSETS_DOWNLOADED = "assets_downloaded";
    private static final String ASSETS_URL = "assets_url";
    private static final String CONFIG_DOWNLOADED = "config_downloaded";
    private static final String CONFIG_DOWNLOADED_AT = "config_downloaded_at_";
    private static final String UPDATED_CONFIG_DATE = "updated_config_date";
    private static final String NEW_ACTIVITY_FEED = "new_activity_feed";
    private static final String USER_SETTINGS = "user_settings";
    private static final String USER_SELECTED_GROUP = "user_selected_group";
    private static final String USER_SELECTED_GROUPS = "user_selected_groups";
    private static final String AGENDA_NOTIFICATION = "agenda_notification";
    private static final String BEACON_NOTIFICATION = "beacon_notification";
    private static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
    private static final String TWITTER_ACCESS_SECRET = "twitter_access_secret";
    private static final String LINKEDIN_ACCESS_TOKEN = "linkedin_access_token";
    private static final String MAP_LEVELS = "map_levels";
    private static final String MAP_LEVELS_UPDATED = "map_levels_updated";
    private static final String PUSH_REGISTRATION_ID = "push_registration_id";
    private static final String HAS_MORE_USERS = "has_more_users";
    private static final String SURVEY_QUESTION_ANSWERED = "survey_question_answered_";

    /**
     * Keys of the "device_state" file. No method here empties it as a whole; only clearGlobalUser
     * removes one of its entries. SHOWCASE_SHOWN is joined to a showcase id.
     */
    private static final String GLOBAL_USER = "global_user";
    private static final String INSTALL_ID = "install_id";
    private static final String AUTOMATIC_LOGIN_IDENTIFIER = "automatic_login_identifier";
    private static final String SHOWCASE_SHOWN = "showcase_shown_";

    /**
     * Dates are stored as milliseconds so that they read back exactly.
     */
    private static final Gson sGson = new GsonBuilder().registerTypeAdapter(Date.class, new MillisDateAdapter()).create();

    /**
     * No instances: every member is static.
     */
    private StateManager() {
    }

    /**
     * Resolving through the application context makes the result the same whatever Context the
     * caller passes.
     */
    private static SharedPreferences getState(Context context) {
        return context.getApplicationContext().getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDevice(Context context) {
        return context.getApplicationContext().getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent, or was removed by writing null; otherwise sGson parses
     * the JSON into type. Generic lists therefore need a TypeToken type, as getUserSelectedGroups
     * and getMapLevels pass. Stored JSON that no longer fits type makes Gson throw.
     */
    private static <T> T read(SharedPreferences prefs, String key, Type type) {
        String json = prefs.getString(key, null);
        return json == null ? null : sGson.<T>fromJson(json, type);
    }

    /**
     * A null value reaches putString as null, which removes the key, so a later read returns null.
     * Each call commits its own editor with apply, which updates memory at once and writes the
     * file in the background.
     */
    private static void write(SharedPreferences prefs, String key, Object value) {
        prefs.edit().putString(key, value == null ? null : sGson.toJson(value)).apply();
    }

    // --- user and sign-in

    public static String getUsername(Context context) {
        // Null until keepUsername has run; clearSharedPref keeps it only when asked to.
        return getState(context).getString(USERNAME, null);
    }

    public static void keepUsername(Context context, String username) {
        getState(context).edit().putString(USERNAME, username).apply();
    }

    /**
     * Parses the JSON on every call, so each caller gets its own User. Changes to it are stored
     * only when updateUser or setUserProfileSetup writes it back.
     */
    public static User getUser(Context context) {
        return read(getState(context), USER, User.class);
    }

    /**
     * Kept as a plain string beside the user JSON by updateUser, so it can be read without parsing
     * the user.
     */
    public static String getUserId(Context context) {
        return getState(context).getString(USER_ID, null);
    }

    /**
     * Stores the user of the current event with its token and marks the user signed in.
     */
    public static void setLoggedIn(Context context, User user, String passwordToken) {
        // Writes user, id and token through updateUser first, then the flag in an edit of its own.
        // isLoggedIn needs both the flag and a non-null user id.
        updateUser(context, user, passwordToken);
        getState(context).edit().putBoolean(LOGGED_IN, true).apply();
    }

    /**
     * Two edits: the user JSON through write, then the id and token together. A null user removes
     * both the JSON and the id. A null token removes the stored token, so callers that only change
     * the user pass the current token, as WelreTorApplication.updateUser does.
     */
    public static void updateUser(Context context, User user, String passwordToken) {
        write(getState(context), USER, user);
        getState(context).edit()
                .putString(USER_ID, user == null ? null : user.getUserId())
                .putString(PASSWORD_TOKEN, passwordToken)
                .apply();
    }

    public static boolean isLoggedIn(Context context) {
        // Both parts are needed: after setLoggedIn with a null user the flag is true but the id is
        // removed, so this returns false.
        return getState(context).getBoolean(LOGGED_IN, false) && getUserId(context) != null;
    }

    public static void setUserProfileSetup(Context context, boolean profileSetup) {
        // Reads, changes and writes back the stored user; with no stored user nothing is written.
        User user = getUser(context);
        if (user != null) {
            user.setProfileSetup(profileSetup);
            write(getState(context), USER, user);
        }
    }

    /**
     * This check and the two role checks below parse the stored user on each call and answer false
     * when there is none.
     */
    public static boolean isGuestMode(Context context) {
        User user = getUser(context);
        return user != null && user.isGuest();
    }

    public static boolean isCurrentUserAnExhibitor(Context context) {
        User user = getUser(context);
        return user != null && user.isExhibitor();
    }

    public static boolean isCurrentUserScanner(Context context) {
        User user = getUser(context);
        return user != null && user.isScanner();
    }

    public static String getPasswordToken(Context context) {
        return getState(context).getString(PASSWORD_TOKEN, null);
    }

    public static void keepPasswordToken(Context context, String passwordToken) {
        getState(context).edit().putString(PASSWORD_TOKEN, passwordToken).apply();
    }

    /**
     * Lives in the device file, so it survives clearSharedPref and event changes. Only
     * clearGlobalUser, or setGlobalUser with null, removes it.
     */
    public static GlobalUser getGlobalUser(Context context) {
        return read(getDevice(context), GLOBAL_USER, GlobalUser.class);
    }

    public static void setGlobalUser(Context context, GlobalUser globalUser) {
        write(getDevice(context), GLOBAL_USER, globalUser);
    }

    public static void clearGlobalUser(Context context) {
        getDevice(context).edit().remove(GLOBAL_USER).apply();
    }

    /**
     * Null until keepInstallId runs; kept in the device file, so it outlives sign-out.
     */
    public static String getInstallId(Context context) {
        return getDevice(context).getString(INSTALL_ID, null);
    }

    public static void keepInstallId(Context context, String installId) {
        getDevice(context).edit().putString(INSTALL_ID, installId).apply();
    }

    public static String getAutomaticLoginIdentifier(Context context) {
        return getDevice(context).getString(AUTOMATIC_LOGIN_IDENTIFIER, null);
    }

    public static void setAutomaticLoginIdentifier(Context context, String identifier) {
        getDevice(context).edit().putString(AUTOMATIC_LOGIN_IDENTIFIER, identifier).apply();
    }

    public static String getBundleId(Context context) {
        // The package name, not a stored value.
        return context.getPackageName();
    }

    /**
     * True when the app is built for its own events (the "bundled_app" resource) rather than as
     * a shell for any event.
     */
    public static boolean isBundledApp(Context context) {
        return context.getResources().getBoolean(R.bool.bundled_app);
    }

    /**
     * Wipes the event state of the signed-in user; the username stays when keepUsername is true.
     * What belongs to the device (global user, install id, ...) stays.
     */
    public static void clearSharedPref(Context context, boolean keepUsername) {
        // The username is read before the clear and put back on the same editor. The editor
        // performs clear before its puts, so the restored name survives the single apply. The
        // device file, both sync files and the chat state file are not touched.
        String username = getUsername(context);
        SharedPreferences.Editor editor = getState(context).edit().clear();
        if (keepUsername) {
            editor.putString(USERNAME, username);
        }
        editor.apply();
    }

    /**
     * Null when no settings have been kept.
     */
    public static CurrentUserSettings getUserSettings(Context context) {
        return read(getState(context), USER_SETTINGS, CurrentUserSettings.class);
    }

    public static void keepUserSettings(Context context, CurrentUserSettings settings) {
        write(getState(context), USER_SETTINGS, settings);
    }

    /**
     * A flag of its own: keepUserSelectedGroups does not set it, and an empty list does not clear
     * it.
     */
    public static boolean hasUserSelectedGroup(Context context) {
        return getState(context).getBoolean(USER_SELECTED_GROUP, false);
    }

    public static void setHasUserSelectedGroup(Context context, boolean selected) {
        getState(context).edit().putBoolean(USER_SELECTED_GROUP, selected).apply();
    }

    public static List<Integer> getUserSelectedGroups(Context context) {
        // Never returns null, because an absent key gives a new empty list. The anonymous
        // TypeToken subclass carries List<Integer>, so Gson builds Integers rather than its
        // default Doubles.
        List<Integer> groups = read(getState(context), USER_SELECTED_GROUPS, new TypeToken<List<Integer>>() {
        }.getType());
        return groups == null ? new ArrayList<Integer>() : groups;
    }

    public static void keepUserSelectedGroups(Context context, List<Integer> groupIds) {
        write(getState(context), USER_SELECTED_GROUPS, groupIds);
    }

    public static boolean isSurveyQuestionAnswered(String surveyQuestionId, String itemId) {
        // Uses the application instance set in WelreTorApplication.onCreate instead of a Context
        // argument, so it works only after that has run. Key example: question "q1" and item "7"
        // give "survey_question_answered_q1_7", which is false until set.
        return getState(WelreTorApplication.getInstance()).getBoolean(SURVEY_QUESTION_ANSWERED + surveyQuestionId + "_" + itemId, false);
    }

    public static void setSurveyQuestionAnswered(String surveyQuestionId, String itemId, boolean answered) {
        getState(WelreTorApplication.getInstance()).edit().putBoolean(SURVEY_QUESTION_ANSWERED + surveyQuestionId + "_" + itemId, answered).apply();
    }

    // --- the event and its configuration

    public static Admin getCurrentEvent(Context context) {
        // Null when no event has been picked; EventConfigManager turns that into an empty Admin.
        return read(getState(context), CURRENT_EVENT, Admin.class);
    }

    static String getCurrentEventJson(Context context) {
        // The raw stored JSON, package-private for EventConfigManager. It compares this with its
        // cached string to see whether the event changed without parsing it.
        return getState(context).getString(CURRENT_EVENT, null);
    }

    public static void setCurrentEvent(Context context, Admin event) {
        // A null event removes the key, after which both getters above return null.
        write(getState(context), CURRENT_EVENT, event);
    }

    /**
     * Keeps each of the event's colours by name; the one named "Primary" is the app's colour.
     */
    public static void setColors(List<Colors> colors, Context context) {
        // A null list changes nothing and leaves the stored colours as they are.
        if (colors == null) {
            return;
        }
        // One editor for the whole list, applied once, so the colours change together. Colours
        // missing from a new list keep their old values, since nothing is removed first.
        SharedPreferences.Editor editor = getState(context).edit();
        for (Colors color : colors) {
            // Colours with no name are skipped; a null value removes that colour's key.
            if (color.getName() != null) {
                // Names are lowercased with a fixed locale so that "Primary" becomes
                // "color_primary", the key getPrimaryColor reads, whatever the device language.
                // Names equal but for case overwrite each other, and the later one in the list
                // wins.
                editor.putString(COLOR + color.getName().toLowerCase(java.util.Locale.US), color.getValue());
            }
        }
        editor.apply();
    }

    public static String getPrimaryColor(Context context) {
        // Null when no colour named primary, in any case, has been kept.
        return getState(context).getString(COLOR + PRIMARY_COLOR_NAME, null);
    }

    public static boolean isConfigDownloaded(Context context) {
        return getState(context).getBoolean(CONFIG_DOWNLOADED, false);
    }

    public static void setConfigDownloaded(Context context, boolean downloaded) {
        getState(context).edit().putBoolean(CONFIG_DOWNLOADED, downloaded).apply();
    }

    /**
     * Notes now as the time the event's configuration was downloaded.
     */
    public static void setConfigDownloadedAt(Context context, Admin event) {
        // A null event is ignored. The time is kept per event id, so picking another event leaves
        // this event's time in place, though clearSharedPref removes them all.
        if (event != null) {
            getState(context).edit().putLong(CONFIG_DOWNLOADED_AT + event.getId(), System.currentTimeMillis()).apply();
        }
    }

    public static long getConfigDownloadedAt(Context context, Admin event) {
        // Needs a non-null event, since it reads its id; returns 0 when that event's config was
        // never noted.
        return getState(context).getLong(CONFIG_DOWNLOADED_AT + event.getId(), 0);
    }

    public static Date getUpdatedConfigDate(Context context) {
        // Never null: with nothing stored, or after setting null, this gives new Date(0), the
        // epoch.
        return new Date(getState(context).getLong(UPDATED_CONFIG_DATE, 0));
    }

    public static void setUpdatedConfigDate(Context context, Date date) {
        getState(context).edit().putLong(UPDATED_CONFIG_DATE, date == null ? 0 : date.getTime()).apply();
    }

    public static boolean isAssetsDownloaded(Context context) {
        return getState(context).getBoolean(ASSETS_DOWNLOADED, false);
    }

    public static void setAssetsDownloaded(Context context, boolean downloaded, String assetsUrl) {
        // Flag and URL go in one apply. A null URL removes the key, and getAssetsUrl then gives
        // the empty string.
        getState(context).edit().putBoolean(ASSETS_DOWNLOADED, downloaded).putString(ASSETS_URL, assetsUrl).apply();
    }

    public static String getAssetsUrl(Context context) {
        return getState(context).getString(ASSETS_URL, "");
    }

    public static void setIsNewActivityFeed(Context context, boolean newActivityFeed) {
        getState(context).edit().putBoolean(NEW_ACTIVITY_FEED, newActivityFeed).apply();
    }

    public static List<MapLevel> getMapLevels(Context context) {
        // Null, not an empty list, when no levels were kept.
        return read(getState(context), MAP_LEVELS, new TypeToken<List<MapLevel>>() {
        }.getType());
    }

    /**
     * Levels that differ from the stored ones also raise the "map levels updated" flag.
     */
    public static void keepMapLevels(Context context, List<MapLevel> levels) {
        // Compares the new JSON text with the stored text, so an equal list writes nothing and
        // leaves the flag as it is, even after keepHasMapLevelsUpdated(false). Storing goes
        // straight through putString rather than write, since the JSON is already built here.
        String json = sGson.toJson(levels);
        SharedPreferences prefs = getState(context);
        if (!StringUtils.equals(json, prefs.getString(MAP_LEVELS, null))) {
            prefs.edit().putString(MAP_LEVELS, json).putBoolean(MAP_LEVELS_UPDATED, true).apply();
        }
    }

    public static boolean getHasMapLevelsUpdated(Context context) {
        return getState(context).getBoolean(MAP_LEVELS_UPDATED, false);
    }

    public static void keepHasMapLevelsUpdated(Context context, boolean updated) {
        getState(context).edit().putBoolean(MAP_LEVELS_UPDATED, updated).apply();
    }

    /**
     * Whether the event has more users than the app holds, so user searches also ask the server.
     */
    public static boolean getHasMoreUsers(Context context) {
        return getState(context).getBoolean(HAS_MORE_USERS, false);
    }

    public static void setHasMoreUsers(Context context, boolean hasMoreUsers) {
        getState(context).edit().putBoolean(HAS_MORE_USERS, hasMoreUsers).apply();
    }

    // --- menu

    public static int getMenuSelectedItem(Context context) {
        // Returns -1 when no position has been stored, for example after clearSharedPref.
        return getState(context).getInt(MENU_SELECTED_ITEM, -1);
    }

    public static void setMenuSelectedItem(Context context, int position) {
        getState(context).edit().putInt(MENU_SELECTED_ITEM, position).apply();
    }

    public static void setMenuScrollPosition(Context context, int position) {
        // The scroll position and its offset are kept by two separate setters, each with its own
        // apply.
        getState(context).edit().putInt(MENU_SCROLL_POSITION, position).apply();
    }

    public static void setMenuScrollPositionOffset(Context context, int offset) {
        getState(context).edit().putInt(MENU_SCROLL_POSITION_OFFSET, offset).apply();
    }

    // --- notifications

    public static boolean isAgendaNotificationEnabled(Context context) {
        // Agenda and beacon notifications count as on until set, and return to on after
        // clearSharedPref removes them.
        return getState(context).getBoolean(AGENDA_NOTIFICATION, true);
    }

    public static void setAgendaNotification(Context context, boolean enabled) {
        getState(context).edit().putBoolean(AGENDA_NOTIFICATION, enabled).apply();
    }

    public static boolean isBeaconNotificationEnabled(Context context) {
        return getState(context).getBoolean(BEACON_NOTIFICATION, true);
    }

    public static void setBeaconNotification(Context context, boolean enabled) {
        getState(context).edit().putBoolean(BEACON_NOTIFICATION, enabled).apply();
    }

    public static String getPushRegistrationId(Context context) {
        // Kept in the state file, so clearSharedPref removes it along with the user.
        return getState(context).getString(PUSH_REGISTRATION_ID, null);
    }

    public static void setPushRegistrationId(Context context, String registrationId) {
        getState(context).edit().putString(PUSH_REGISTRATION_ID, registrationId).apply();
    }

    public static boolean getIsShowCaseShown(Context context, String showCaseId) {
        // Stored in the device file, so a hint marked shown stays shown across sign-outs and
        // events. Nothing here sets it back to false.
        return getDevice(context).getBoolean(SHOWCASE_SHOWN + showCaseId, false);
    }

    public static void keepShowCaseSingleShotShown(Context context, String showCaseId) {
        getDevice(context).edit().putBoolean(SHOWCASE_SHOWN + showCaseId, true).apply();
    }

    // --- social networks

    public static String getTwitterAccessToken(Context context) {
        // The Twitter token and secret are stored by separate calls. Both, along with the LinkedIn
        // token, sit in the state file and are removed by clearSharedPref.
        return getState(context).getString(TWITTER_ACCESS_TOKEN, null);
    }

    public static void saveTwitterAccessToken(Context context, String token) {
        getState(context).edit().putString(TWITTER_ACCESS_TOKEN, token).apply();
    }

    public static String getTwitterAccessSecret(Context context) {
        return getState(context).getString(TWITTER_ACCESS_SECRET, null);
    }

    public static void saveTwitterAccessSecret(Context context, String secret) {
        getState(context).edit().putString(TWITTER_ACCESS_SECRET, secret).apply();
    }

    public static String getLinkedInAccessToken(Context context) {
        return getState(context).getString(LINKEDIN_ACCESS_TOKEN, null);
    }

    public static void saveLinkedInAccessToken(Context context, String token) {
        getState(context).edit().putString(LINKEDIN_ACCESS_TOKEN, token).apply();
    }

    // --- sync times

    /**
     * The time of the newest object an API call has returned, by call ("admin/datasync", ...);
     * -1 when the call has never returned any.
     */
    public static long getAPISyncTime(Context context, String type) {
        // Opened by name from the given Context rather than through getState. The -1 default tells
        // "never" apart from a real time of 0, and the type string itself is the key.
        return context.getSharedPreferences(API_SYNC_PREFS, Context.MODE_PRIVATE).getLong(type, -1);
    }

    public static void setAPISyncTime(Context context, String type, Date date) {
        // The date must not be null, since its getTime is read. Its milliseconds are stored, so a
        // date of 1500 ms reads back as 1500.
        context.getSharedPreferences(API_SYNC_PREFS, Context.MODE_PRIVATE).edit().putLong(type, date.getTime()).apply();
    }

    public static void clearAPISharedPref(Context context) {
        // Empties only the API sync file, so every getAPISyncTime returns -1 afterwards;
        // clearSharedPref does not touch this file.
        context.getSharedPreferences(API_SYNC_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Notes now as the time of the sync named by key.
     */
    public static void setSyncTime(Context context, String key) {
        // Uses a file separate from the API sync times; clearSyncTime empties it.
        context.getSharedPreferences(SYNC_TIME_PREFS, Context.MODE_PRIVATE).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    public static void clearSyncTime(Context context) {
        context.getSharedPreferences(SYNC_TIME_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Writes a Date as a JSON number of milliseconds and reads it back with getAsLong. For
     * example, a Date of 1500 ms becomes 1500 and returns as the same instant.
     */
    private static class MillisDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new Date(json.getAsLong());
        }
    }
}
