/*
 * Holds an in-memory snapshot of the current user's actions (favorites, follows, likes, show-ups,
 * ratings and waitlist flags) built from the user sync table. Each change is written to both that
 * snapshot and the table. A content observer on the main looper starts a background reload that
 * builds a fresh snapshot, swaps it into the volatile field on the main thread, and then notifies
 * listeners. The single instance keeps the application context and loads synchronously the first
 * time getInstance is called.
 */
package me.welretor.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.image.Utils;
import me.welretor.model.ItemRating;
import me.welretor.model.UserAction;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * The current user's actions as the user sync table holds them, reloaded whenever that table
 * changes; poll answers are kept in memory only.
 */
public class UserContextCacheImpl implements UserContextCache {

    /**
     * Activity ids of check-ins start with this prefix. checkInId strips it to get the id a like
     * is stored under.
     */
    private static final String CHECKIN_ACTIVITY_PREFIX = "CHK-";

    private static UserContextCacheImpl sInstance;

    private final Context mContext;
    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified.
     */
    private final List<UserContextCacheListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so storePollAnswer needs both ids to be
     * non-null.
     */
    private final Map<String, String> mPollAnswers = new ConcurrentHashMap<>();
    /**
     * Replaced whole after each reload. store and setWaitlisted change the current snapshot in
     * place.
     */
    private volatile Actions mActions = new Actions();
    private volatile boolean mInitialized;

    /**
     * The actions of each kind, keyed by the id of their target, with their metadata ("" for
     * none).
     */
    private static class Actions {
        /**
         * One map per UserAction, filled in the constructor, so get(action) never returns null.
         */
        final Map<UserAction, Map<String, String>> metadata = new HashMap<>();
        /**
         * Mapping ids whose row has is_waitlisted equal to 1.
         */
        final Set<String> waitlisted = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        Actions() {
            for (UserAction action : UserAction.values()) {
                metadata.put(action, new ConcurrentHashMap<String, String>());
            }
        }

        boolean has(UserAction action, String mappingId) {
            // The null check is needed because ConcurrentHashMap.containsKey throws on a null key.
            return mappingId != null && metadata.get(action).containsKey(mappingId);
        }
    }

    private UserContextCacheImpl(Context context) {
        mContext = context.getApplicationContext();
        // The Handler is on the main looper, so onChange and every reload start run on the main
        // thread. Passing true also reports changes to descendant URIs.
        mContext.getContentResolver().registerContentObserver(UserSyncTable.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        new ReloadTask().execute();
                    }
                });
        // This first load runs on whichever thread first calls getInstance.
        mActions = load();
    }

    public static synchronized UserContextCacheImpl getInstance() {
        if (sInstance == null) {
            sInstance = new UserContextCacheImpl(WelreTorApplication.getInstance());
        }
        return sInstance;
    }

    private Actions load() {
        Actions actions = new Actions();
        Cursor cursor = mContext.getContentResolver().query(UserSyncTable.CONTENT_URI,
                UtilCursor.IUserSyncQuery.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(UtilCursor.IUserSyncQuery.TYPE);
                    // The type column holds the UserAction ordinal written by store. Values
                    // outside the enum are skipped instead of throwing.
                    if (type < 0 || type >= UserAction.values().length) {
                        continue;
                    }
                    String mappingId = cursor.getString(UtilCursor.IUserSyncQuery.MAPPING_ID);
                    String metadata = cursor.getString(UtilCursor.IUserSyncQuery.METADATA);
                    // A row with no metadata maps to "", so has() still finds it.
                    actions.metadata.get(UserAction.values()[type]).put(mappingId, metadata == null ? "" : metadata);
                    if (cursor.getInt(cursor.getColumnIndex("is_waitlisted")) == 1) {
                        actions.waitlisted.add(mappingId);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        mInitialized = StateManager.isLoggedIn(mContext);
        return actions;
    }

    private class ReloadTask extends AsyncTask<Void, Void, Actions> {
        @Override
        protected Actions doInBackground(Void... params) {
            return load();
        }

        @Override
        protected void onPostExecute(Actions actions) {
            // Runs on the main thread. Listeners are called after the swap, so they read the new
            // snapshot.
            mActions = actions;
            for (UserContextCacheListener listener : mListeners) {
                listener.userContextCacheUpdated();
            }
        }
    }

    /**
     * Whether the actions of a signed-in user have been loaded.
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    public void addListener(UserContextCacheListener listener) {
        // A listener that is already registered is not added twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(UserContextCacheListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The ids of the items in the user's agenda, in a list the caller may change.
     */
    public List<String> getFavoriteItemIds() {
        // A copy of the key set, so later snapshot changes do not appear in it.
        return new ArrayList<>(mActions.metadata.get(UserAction.FAVORITE).keySet());
    }

    public boolean isFavorite(String itemId) {
        return mActions.has(UserAction.FAVORITE, itemId);
    }

    /**
     * Whether the item the activity is about is in the user's agenda.
     */
    public boolean isFavorite(ActivityFeedItem activityFeedItem) {
        return activityFeedItem.getTarget() != null && isFavorite(activityFeedItem.getTarget().getId());
    }

    public void setFavorite(String itemId, boolean favorite) {
        store(UserAction.FAVORITE, itemId, favorite, null, null);
    }

    public void setWaitlisted(String itemId, boolean waitlisted) {
        if (waitlisted) {
            mActions.waitlisted.add(itemId);
        } else {
            mActions.waitlisted.remove(itemId);
        }
        ContentValues values = new ContentValues();
        values.put("is_waitlisted", waitlisted ? 1 : 0);
        // The flag lives on the item's FAVORITE row, addressed by the same URI used to delete it.
        // If there is no such row, the update changes nothing in the table, though the in-memory
        // set has already changed.
        mContext.getContentResolver().update(UserSyncTable.createDeleteUri(UserAction.FAVORITE, itemId), values, null, null);
    }

    public boolean isWaitlisted(String itemId) {
        // Both conditions must hold: an item that was waitlisted and then removed from the agenda
        // reports false.
        return isFavorite(itemId) && mActions.waitlisted.contains(itemId);
    }

    public boolean isFollowing(String userId) {
        return mActions.has(UserAction.FOLLOWING, userId);
    }

    public void setFollowing(String userId, boolean following) {
        store(UserAction.FOLLOWING, userId, following, null, null);
    }

    /**
     * A like is kept by the check-in id, which a check-in's activity id carries after "CHK-".
     */
    public boolean isLiked(ActivityFeedItem activityFeedItem) {
        return mActions.has(UserAction.LIKE, checkInId(activityFeedItem));
    }

    public void setLiked(ActivityFeedItem activityFeedItem, boolean liked) {
        store(UserAction.LIKE, checkInId(activityFeedItem), liked, null, null);
    }

    private static String checkInId(ActivityFeedItem activityFeedItem) {
        String id = activityFeedItem.getActivityId();
        // "CHK-42" gives "42". An id without the prefix is used as is, and null stays null, which
        // has() and store treat as absent.
        return id != null && id.startsWith(CHECKIN_ACTIVITY_PREFIX) ? id.substring(CHECKIN_ACTIVITY_PREFIX.length()) : id;
    }

    public boolean hasShownupForItem(String itemId) {
        return mActions.has(UserAction.SHOWUP, itemId);
    }

    /**
     * Records that the user showed up at the item; the row is stored so it survives a reload.
     */
    public void storeShowup(String itemId) {
        store(UserAction.SHOWUP, itemId, true, null, null);
    }

    public boolean hasRated(String itemId) {
        return mActions.has(UserAction.RATING, itemId);
    }

    /**
     * The user's rating of the item, or null.
     */
    public ItemRating getRating(String itemId) {
        String rating = mActions.metadata.get(UserAction.RATING).get(itemId);
        // An empty string, which is what a rating stored without metadata leaves in memory, reads
        // as no rating. itemId must be non-null, because ConcurrentHashMap.get throws on null.
        return rating == null || rating.isEmpty() ? null : Utils.createGsonParser().fromJson(rating, ItemRating.class);
    }

    /**
     * Records the user's rating of its item, kept whole as the action's metadata.
     */
    public void storeRating(ItemRating itemRating) {
        // The item id is the mapping id, and the rating's own id becomes action_id.
        store(UserAction.RATING, itemRating.getItem().getId(), true, itemRating.getId(),
                Utils.createGsonParser().toJson(itemRating));
    }

    /**
     * Adds or removes the action at once in memory and in the user sync table, so it survives the
     * reload that the table's change brings.
     */
    private void store(UserAction action, String mappingId, boolean add, String actionId, String metadata) {
        // A null mapping id is ignored, because both the map and the table row need a key.
        if (mappingId == null) {
            return;
        }
        if (!add) {
            mActions.metadata.get(action).remove(mappingId);
            // Memory changes before the table, so the caller sees the result at once, before any
            // reload.
            mContext.getContentResolver().delete(UserSyncTable.createDeleteUri(action, mappingId), null, null);
            return;
        }
        // Null metadata is kept as "" in memory but stored as null in the table; load maps it back
        // to "".
        mActions.metadata.get(action).put(mappingId, metadata == null ? "" : metadata);
        ContentValues values = new ContentValues();
        values.put("action_id", actionId);
        // load uses this ordinal to index UserAction.values(), so reordering the enum changes what
        // stored rows mean.
        values.put("type", action.ordinal());
        values.put("mapping_id", mappingId);
        values.put("metadata", metadata);
        mContext.getContentResolver().insert(UserSyncTable.CONTENT_URI, values);
    }

    @Override
    public void storePollAnswer(String pollId, String optionId) {
        mPollAnswers.put(pollId, optionId);
    }

    @Override
    public String getPollAnswerOptionId(String pollId) {
        // A null poll id returns null instead of reaching the map, which would throw.
        return pollId == null ? null : mPollAnswers.get(pollId);
    }

    @Override
    public boolean hasAnsweredPoll(String pollId) {
        return getPollAnswerOptionId(pollId) != null;
    }
}
