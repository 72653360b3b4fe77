/*
 * Stores a UserDump, the current user's likes, follows, ratings, favorites, notifications,
 * showups, survey responses, groups and poll answers, on the device. cache builds one batch of
 * content provider operations, applies it, then saves the newest updated time found in the dump as
 * a per-user sync time, then fixes survey data when survey responses are present. Group selections
 * and poll answers are not in the batch: they are written to StateManager and UserContextCache
 * while the batch is being built, so they are stored before the batch is applied.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.v2.services.ApiTimer;
import me.welretor.cache.SurveyDataFixer;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.model.BaseModel;
import me.welretor.model.FollowLink;
import me.welretor.model.ItemFavorite;
import me.welretor.model.ItemRating;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.Notification;
import me.welretor.model.Showup;
import me.welretor.model.SurveyQuestionResponse;
import me.welretor.model.User;
import me.welretor.model.UserAction;
import me.welretor.model.UserDump;
import me.welretor.model.UserGroup;
import me.welretor.model.UserPollResponse;

public class UserDumpDAO extends BaseDao {

    /**
     * Sync-time key filled with the user id, so user "42" gives "admin/usersync/42".
     */
    private static final String SAVE_AS = "admin/usersync/%s";

    /**
     * Shared parser used to serialize each rating into the metadata column.
     */
    private static Gson gson = Utils.createGsonParser();

    @Override
    public void cache(Context context, BaseModel data, Object... args) throws Exception {
        UserDump userDump = (UserDump) data;
        // Building the batch also stores group and poll state, so those side effects happen even
        // if the batch later fails.
        ArrayList<ContentProviderOperation> insertBatch = getInsertBatch(userDump);
        context.getContentResolver().applyBatch(context.getString(R.string.provider_authority),
                insertBatch);
        saveRecentlyModifiedTime(StateManager.getUserId(context), userDump);

        if (userDump.getSurveyQuestionResponses() != null) {
            fixSurveys(context, userDump);
        }

        ApiTimer.mark(ApiTimer.TimedApi.USER_DUMP);
    }

    @Override
    public String type() {
        return "UserDump";
    }

    /**
     * Started and completed surveys are updated from the dump before its question responses are
     * marked as answered.
     */
    private void fixSurveys(Context context, UserDump userDump) {
        SurveyDataFixer fixer = new SurveyDataFixer(userDump);
        fixer.updateCompletedAndStartedSurveys(context);
        fixer.markUserQuestionResponsesAsAnswered();
    }

    /**
     * Each sync record becomes an insert when enabled and a delete when disabled. Ratings and
     * showups without an item and survey responses without an id are skipped. Only ratings carry
     * metadata, and only favorites carry a waitlisted flag; every other record passes null for
     * both.
     */
    private ArrayList<ContentProviderOperation> getInsertBatch(UserDump userDump) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        for (LikeCheckIn l : userDump.getLikes()) {
            ContentProviderOperation op = buildContentProviderOperations(l.getId(), UserAction.LIKE, l.getCheckInId(), null, l.isDisabled(), null);
            batch.add(op);
        }

        for (FollowLink f : userDump.getFollowers()) {
            ContentProviderOperation op = buildContentProviderOperations(f.getId(), UserAction.FOLLOWER, f.getUser().getId(), null, f.isDisabled(), null);
            batch.add(op);
        }

        for (FollowLink f : userDump.getFollowing()) {
            ContentProviderOperation op = buildContentProviderOperations(f.getId(), UserAction.FOLLOWING, f.getUser().getId(), null, f.isDisabled(), null);
            batch.add(op);
        }

        for (ItemRating r : userDump.getRatings()) {
            if (r.getItem() != null) {
                ContentProviderOperation op = buildContentProviderOperations(r.getId(), UserAction.RATING, r.getItem().getId(), gson.toJson(r), r.isDisabled(), null);
                batch.add(op);
            }
        }

        for (ItemFavorite f : userDump.getFavorites()) {
            ContentProviderOperation op = buildContentProviderOperations(f.getId(), UserAction.FAVORITE, f.getItem().getId(), null, f.isDisabled(), f.isWaitlisted());
            batch.add(op);
        }

        for (Notification n : userDump.getNotifications()) {
            // Notifications go into their own table rather than the user sync table, and a
            // disabled state is not checked here.
            ContentProviderOperation op = ContentProviderOperation.newInsert(NotificationsTable.CONTENT_URI).withValues(Notification.getContentValuesForNotification(n)).build();
            batch.add(op);

            if (n.getSource() != null) {
                ContentProviderOperation userCacheOp = ContentProviderOperation.newInsert(UserTable.buildGetByUserId(n.getSource().getId())).withValues(User.getContentValuesForUser(n.getSource(), false)).build(); // We might have more details for this user than just Id
                batch.add(userCacheOp);
            }
        }

        for (Showup s : userDump.getShowUps()) {
            if (s.getItem() != null) {
                ContentProviderOperation op = buildContentProviderOperations(s.getId(), UserAction.SHOWUP, s.getItem().getId(), null, s.isDisabled(), null);
                batch.add(op);
                // A disabled showup yields only the sync delete; a showup row is added only when
                // it is enabled and has a user.
                if (!s.isDisabled() && s.getUser() != null) {
                    ContentProviderOperation showupOp = ContentProviderOperation.newInsert(ShowupTable.CONTENT_URI).withValues(s.getContentValues()).build();
                    batch.add(showupOp);
                }
            }
        }

        //Survey
        for (SurveyQuestionResponse s : userDump.getSurveyQuestionResponses()) {
            if (s.getId() != null) {
                ContentProviderOperation op = buildContentProviderOperations(s.getId(), UserAction.SURVEY_RESPONSE, s.getQuestionId(), null, s.isDisabled(), null);
                batch.add(op);
            }
        }

        // User Groups
        if (!userDump.getUserGroups().isEmpty()) {
            // An empty group list leaves the earlier group flag and selection unchanged; a
            // non-empty one sets the flag and replaces the selection with these ids.
            StateManager.setHasUserSelectedGroup(WelreTorApplication.getInstance(), true);
            List<Integer> selectedGroups = new ArrayList<>();
            for (UserGroup userGroup : userDump.getUserGroups()) {
                selectedGroups.add(Integer.valueOf(userGroup.getId()));
            }
            StateManager.keepUserSelectedGroups(WelreTorApplication.getInstance(), selectedGroups);
        }

        // Poll's
        if (!userDump.getPollResponses().isEmpty()) {
            // Each answer is stored in the context cache under its poll id, and a later response
            // for the same poll is stored after an earlier one.
            for (UserPollResponse pollResponse : userDump.getPollResponses()) {
                UserContextCache userContextCache = UserContextCacheImpl.getInstance();
                userContextCache.storePollAnswer(pollResponse.getPollId(), pollResponse.getOptionId());
            }
        }

        return batch;
    }

    /**
     * Inserts record the action id, the enum ordinal as type, the mapped id, metadata and the
     * waitlisted flag, which may be null. Because the ordinal is stored, reordering UserAction
     * constants would change the meaning of rows already saved. Deletes are matched by type and
     * mapping id, not by action id.
     */
    private ContentProviderOperation buildContentProviderOperations(String id, UserAction type, String mappingId, String metadata, boolean delete, Boolean isWaitlisted) {
        ContentProviderOperation operation;
        if (!delete) {
            ContentValues cv = new ContentValues();
            cv.put("action_id", id);
            cv.put("type", type.ordinal());
            cv.put("mapping_id", mappingId);
            cv.put("metadata", metadata);
            cv.put("is_waitlisted", isWaitlisted);
            operation = ContentProviderOperation.newInsert(UserSyncTable.CONTENT_URI).withValues(cv).build();
        } else {
            operation = ContentProviderOperation.newDelete(UserSyncTable.createDeleteUri(type, mappingId)).build();
        }
        return operation;
    }

    /**
     * When no object in the dump has an updated time, nothing is written and the earlier sync time
     * stays.
     */
    private void saveRecentlyModifiedTime(String userId, UserDump userDump) {

        Date date = getTimeForMostRecentlyModifiedObject(userDump);

        // The time is stored under the key from SAVE_AS for this user.
        if (date != null) {
            StateManager.setAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), String.format(SAVE_AS, userId), date);
        }
    }

    /**
     * Each list is sorted in place with TimingsComparator, so the dump's own lists are reordered,
     * and the updated time of its last element is taken as that list's latest. If that last
     * element has a null updated time, the list adds nothing, even when earlier elements have
     * dates.
     */
    private Date getTimeForMostRecentlyModifiedObject(UserDump userDump) {

        List<Date> dates = new ArrayList<>();

        List<LikeCheckIn> likes = userDump.getLikes();
        List<FollowLink> followers = userDump.getFollowers();
        List<FollowLink> following = userDump.getFollowing();
        List<ItemRating> ratings = userDump.getRatings();
        List<ItemFavorite> favorites = userDump.getFavorites();
        List<Notification> notifications = userDump.getNotifications();
        List<Showup> showUps = userDump.getShowUps();
        List<UserPollResponse> pollResponses = userDump.getPollResponses();
        List<UserGroup> userGroups = userDump.getUserGroups();
        List<SurveyQuestionResponse> surveyQuestionResponses = userDump.getSurveyQuestionResponses();

        // Empty lists are skipped, since taking the element at size minus one would fail on them.
        if (!likes.isEmpty()) {
            Collections.sort(likes, new BaseModel.TimingsComparator());
            Date maxDateLikes = likes.get(likes.size() - 1).getUpdated();
            if (maxDateLikes != null) {
                dates.add(maxDateLikes);
            }
        }

        if (!followers.isEmpty()) {
            Collections.sort(followers, new BaseModel.TimingsComparator());
            Date maxDateFollowers = followers.get(followers.size() - 1).getUpdated();
            if (maxDateFollowers != null) {
                dates.add(maxDateFollowers);
            }
        }

        if (!following.isEmpty()) {
            Collections.sort(following, new BaseModel.TimingsComparator());
            Date maxDateFollowing = following.get(following.size() - 1).getUpdated();
            if (maxDateFollowing != null) {
                dates.add(maxDateFollowing);
            }
        }

        if (!ratings.isEmpty()) {
            Collections.sort(ratings, new BaseModel.TimingsComparator());
            Date maxDateRatings = ratings.get(ratings.size() - 1).getUpdated();
            if (maxDateRatings != null) {
                dates.add(maxDateRatings);
            }
        }

        if (!favorites.isEmpty()) {
            Collections.sort(favorites, new BaseModel.TimingsComparator());
            Date maxDateFav = favorites.get(favorites.size() - 1).getUpdated();
            if (maxDateFav != null) {
                dates.add(maxDateFav);
            }
        }

        if (!notifications.isEmpty()) {
            Collections.sort(notifications, new BaseModel.TimingsComparator());
            Date maxDateNotification = notifications.get(notifications.size() - 1).getUpdated();
            if (maxDateNotification != null) {
                dates.add(maxDateNotification);
            }
        }

        if (!showUps.isEmpty()) {
            Collections.sort(showUps, new BaseModel.TimingsComparator());
            Date maxDateShowups = showUps.get(showUps.size() - 1).getUpdated();
            if (maxDateShowups != null) {
                dates.add(maxDateShowups);
            }
        }

        if (!surveyQuestionResponses.isEmpty()) {
            Collections.sort(surveyQuestionResponses, new BaseModel.TimingsComparator());
            Date maxDateSurveys = surveyQuestionResponses.get(surveyQuestionResponses.size() - 1).getUpdated();
            if (maxDateSurveys != null) {
                dates.add(maxDateSurveys);
            }
        }

        if (!userGroups.isEmpty()) {
            Collections.sort(userGroups, new BaseModel.TimingsComparator());
            Date maxDateSurveys = userGroups.get(userGroups.size() - 1).getUpdated();
            if (maxDateSurveys != null) {
                dates.add(maxDateSurveys);
            }
        }

        if (!pollResponses.isEmpty()) {
            Collections.sort(pollResponses, new BaseModel.TimingsComparator());
            Date maxDateSurveys = pollResponses.get(pollResponses.size() - 1).getUpdated();
            if (maxDateSurveys != null) {
                dates.add(maxDateSurveys);
            }
        }

        // Takes the latest of the collected dates, for example likes ending at 10:00 and ratings
        // ending at 12:00 give 12:00, and returns null when none were collected.
        Date date = null;
        if (!dates.isEmpty()) {
            Collections.sort(dates);
            date = dates.get(dates.size() - 1);
        }

        return date;
    }
}
