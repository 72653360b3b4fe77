/*
 * A static entry point over one ServiceProvider: each public method picks a service from
 * getProvider, passes its arguments on and adds a callback. Identity sign-in calls are built by
 * the service as requests and queued through the RequestExecutor; all other calls hand the
 * callback to the service. Caching calls wrap the receiver in a CachingCallBack whose cache method
 * writes the answer through a DAO, or through ContentProviderOperation batches from
 * RemoteContentHandler. No method checks for a missing provider, so setProvider has to run before
 * the first call.
 */
package me.welretor.api;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.SupplementalApiResponse;
import me.welretor.api.model.v2.recommendations.Recommendation;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.model.v2.responses.ShowupSupplementResponse;
import me.welretor.api.network.CachingCallBack;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.ResetPasswordISResponse;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.dao.CollateralDao;
import me.welretor.db.dao.ItemDAO;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.dao.TargetedOfferDAO;
import me.welretor.db.dao.UserDAO;
import me.welretor.db.tables.PhotoFeedTable;
import me.welretor.model.Admin;
import me.welretor.model.AttendeeScan;
import me.welretor.model.Badge;
import me.welretor.model.CheckinComment;
import me.welretor.model.Collateral;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.FollowLink;
import me.welretor.model.GlobalUser;
import me.welretor.model.Hashtag;
import me.welretor.model.Image;
import me.welretor.model.Item;
import me.welretor.model.ItemFavorite;
import me.welretor.model.ItemRating;
import me.welretor.model.Lead;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.model.MeetingModel;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.Mention;
import me.welretor.model.OAuthPartner;
import me.welretor.model.PasswordResponse;
import me.welretor.model.PhotoFeed;
import me.welretor.model.Poll;
import me.welretor.model.ProductExhib;
import me.welretor.model.Showup;
import me.welretor.model.SinglePollResponse;
import me.welretor.model.SurveyQuestionResponse;
import me.welretor.model.TargetedOffer;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.map.ExhibitorBooth;

/**
 * The calls that screens, jobs and loaders make to the event platform. Calls with a
 * NetworkRequestCallBack hand it the parsed answer; calls with a ResultReceiver (which may be null)
 * store the answer in the database, where the screen's loader reads it, and report 1 (running),
 * 2 (error) and 3 (finished) to the receiver.
 */
public class ServerApi {

    /**
     * The page size of the activity feed: a stored page with fewer groups than this is reported as
     * the last one.
     */
    private static final int ACTIVITY_FEED_PAGE_SIZE = 20;
    /**
     * The same limit for photo feed pages.
     */
    private static final int PHOTO_FEED_PAGE_SIZE = 50;

    /**
     * Shared by every caller. Each call reads it afresh, so after setProvider all later calls use
     * the new services.
     */
    private static ServiceProvider sServiceProvider;

    /**
     * The services; null until the application has built its object graph.
     */
    public static ServiceProvider getProvider() {
        return sServiceProvider;
    }

    /**
     * Called by the application with the services of its (new) object graph.
     */
    public static void setProvider(ServiceProvider serviceProvider) {
        sServiceProvider = serviceProvider;
    }

    // Sign-in

    public static void authenticateIdentity(String email, String password, IdentityRequestCallback<IdentityCredential> callback) {
        // The identity calls are the only ones here that go through the RequestExecutor. The
        // service builds an IdentityRequest, and this queues it on the identity queue.
        getProvider().getRequestExecutor().execute(getProvider().getUserV2Service().authenticateIdentity(email, password, callback));
    }

    public static void authenticateIdentityCode(String code, String redirectUrl, IdentityRequestCallback<IdentityCredential> callback) {
        getProvider().getRequestExecutor().execute(getProvider().getUserV2Service().authenticateIdentityCode(code, redirectUrl, callback));
    }

    public static void authenticateMagicLinkCode(String code, String clientIdentifier, IdentityRequestCallback<IdentityCredential> callback) {
        getProvider().getRequestExecutor().execute(getProvider().getUserV2Service().authenticateMagicLinkCode(code, clientIdentifier, callback));
    }

    public static void requestMagicLinkEmail(String email, String clientIdentifier, String platform, IdentityRequestCallback<String> callback) {
        getProvider().getRequestExecutor().execute(getProvider().getUserV2Service().requestMagicLinkEmail(email, clientIdentifier, platform, callback));
    }

    public static void resetPasswordIdentity(String username, IdentityRequestCallback<ResetPasswordISResponse> callback) {
        getProvider().getRequestExecutor().execute(getProvider().getUserV2Service().resetPasswordIdentity(username, callback));
    }

    public static void authenticateEmail(String email, NetworkRequestCallBack<PasswordResponse> callBack) {
        // From here on the service receives the callback itself, and nothing is queued in this
        // class.
        getProvider().getUserV2Service().authenticateEmail(email, callBack);
    }

    public static void authenticateV2(String email, String password, String installId, NetworkRequestCallBack<List<GlobalUser>> callBack) {
        getProvider().getUserV2Service().authenticateV2(email, password, installId, callBack);
    }

    public static void resetPasswordV2(String username, NetworkRequestCallBack<Boolean> callBack) {
        getProvider().getUserV2Service().resetPasswordV2(username, callBack);
    }

    public static void getGlobalUser(NetworkRequestCallBack<GlobalUser> callBack) {
        getProvider().getUserV2Service().getGlobalUser(callBack);
    }

    public static void sendMetrics(String metrics, NetworkRequestCallBack<Void> callBack) {
        // The metrics arrive here already as one string; this call does not encode them.
        getProvider().getUtilitiesService().sendMetrics(metrics, callBack);
    }

    /**
     * Returns the signed URL at once, with no callback.
     */
    public static String signWithOauth(String url) {
        return getProvider().getUtilitiesService().signWithOauth(url);
    }

    // Events

    public static void listApplicationsV2(NetworkRequestCallBack<List<Admin>> callBack) {
        getProvider().getAdminV2Service().listApplications(callBack);
    }

    public static void getAppConfigV2(String eventId, NetworkRequestCallBack<List<Admin>> callBack) {
        getProvider().getAdminV2Service().getAppConfig(eventId, callBack);
    }

    public static void linkUser(String eventId, NetworkRequestCallBack<List<User>> callBack) {
        getProvider().getUserV2Service().linkUser(eventId, callBack);
    }

    // The signed-in user

    public static void getCurrentUserSettings(NetworkRequestCallBack<CurrentUserSettings> callBack) {
        getProvider().getUserV2Service().getCurrentUserSettings(callBack);
    }

    public static void updateCurrentUserSettings(CurrentUserSettings settings, NetworkRequestCallBack<Boolean> callBack) {
        getProvider().getUserV2Service().updateCurrentUserSettings(settings, callBack);
    }

    public static void updateUser(User user, NetworkRequestCallBack<User> callBack) {
        // The same as the full form with includeNulls false.
        updateUser(user, false, callBack);
    }

    /**
     * With includeNulls, the fields left null are cleared on the server too.
     */
    public static void updateUser(User user, boolean includeNulls, NetworkRequestCallBack<User> callBack) {
        getProvider().getUserV2Service().updateUser(user, includeNulls, callBack);
    }

    public static void updateOAuthToken(OAuthPartner partner, OAuthTokenRequest tokenRequest, NetworkRequestCallBack<User> callBack) {
        getProvider().getUserV2Service().updateOAuthToken(partner, tokenRequest, callBack);
    }

    /**
     * Sends the whole list of group ids as the user's groups through updateUserGroups.
     */
    public static void createUserGroup(List<Integer> userGroups, NetworkRequestCallBack<User> callBack) {
        getProvider().getUserV2Service().updateUserGroups(userGroups, callBack);
    }

    public static void uploadProfileImage(byte[] image, NetworkRequestCallBack<Image> callBack) {
        // The image goes up as raw bytes; the answer is the stored Image.
        getProvider().getUserV2Service().uploadProfileImage(image, callBack);
    }

    public static void emailSessionNote(String userId, String noteContent, NetworkRequestCallBack<Boolean> callBack) {
        getProvider().getUserV2Service().emailSessionNote(userId, noteContent, callBack);
    }

    // Notifications

    public static void markNotificationAsRead(String notificationId, NetworkRequestCallBack<Void> callBack) {
        getProvider().getNotificationService().markNotificationAsRead(notificationId, callBack);
    }

    public static void markAllNotificationsAsRead(NetworkRequestCallBack<Void> callBack) {
        getProvider().getNotificationService().markAllNotificationsAsRead(callBack);
    }

    public static void registerForPushNotifications(String registrationId, NetworkRequestCallBack<Void> callBack) {
        getProvider().getNotificationService().registerForPushNotifications(registrationId, callBack);
    }

    // Attendees

    public static void getUserById(String userId, ResultReceiver receiver) {
        // The user is written by UserDAO. With a null receiver the answer reaches screens only
        // through the database.
        getProvider().getUserV2Service().getUser(userId, new CachingCallBack<User>(receiver) {
            @Override
            protected void cache(Context context, User user) throws Exception {
                new UserDAO().cache(context, user);
            }
        });
    }

    public static void getUserFollowedBy(final String userId, ResultReceiver receiver) {
        getProvider().getUserV2Service().getFollowers(userId, new CachingCallBack<List<User>>(receiver) {
            @Override
            protected void cache(Context context, List<User> users) throws Exception {
                // userId is final so the callback can file the followers under the user whose list
                // was asked for.
                new UserDAO().cacheFollowers(context, users, userId);
            }
        });
    }

    public static void getUserFollowing(final String userId, ResultReceiver receiver) {
        getProvider().getUserV2Service().getFollowing(userId, new CachingCallBack<List<User>>(receiver) {
            @Override
            protected void cache(Context context, List<User> users) throws Exception {
                new UserDAO().cacheFollowing(context, users, userId);
            }
        });
    }

    /**
     * The signed-in user follows the user, or with follow false stops following.
     */
    public static void follow(String userId, boolean follow, NetworkRequestCallBack<FollowLink> callBack) {
        getProvider().getUserV2Service().follow(userId, follow, callBack);
    }

    public static void getStickers(String userId, NetworkRequestCallBack<List<Badge>> callBack) {
        getProvider().getUserV2Service().getStickers(userId, callBack);
    }

    public static void searchUsersByName(String query, ResultReceiver receiver) {
        // Search results are stored with no group id, among all users.
        getProvider().getUserV2Service().searchUsers(query, cacheUsers(receiver, null));
    }

    public static void getUserMatches() {
        // Matches are filed under the fixed YOUR_MATCHES_ID group, turned into a String because
        // cacheAllUsers takes string group ids. There is no receiver, so only the database shows
        // the result.
        getProvider().getUserV2Service().getUserMatches(cacheUsers(null, String.valueOf(UserDAO.YOUR_MATCHES_ID)));
    }

    public static void getUsersInUserGroup(String groupId) {
        // The group id both selects the users and labels where they are stored.
        getProvider().getUserV2Service().getUsersInUserGroup(groupId, cacheUsers(null, groupId));
    }

    public static void getLeaderboard() {
        // The leaderboard is stored like a search, with no group and no receiver.
        getProvider().getUserV2Service().getLeaderboard(cacheUsers(null, null));
    }

    public static void getBoothStaffByItemId(String itemId, ResultReceiver receiver) {
        // Booth staff also go in with no group.
        getProvider().getBoothV2Service().getBoothStaff(itemId, cacheUsers(receiver, null));
    }

    /**
     * Stores users under a user group (null for all users).
     */
    private static CachingCallBack<List<User>> cacheUsers(ResultReceiver receiver, final String groupId) {
        // groupId is final so the anonymous callback can still use it when the answer arrives.
        return new CachingCallBack<List<User>>(receiver) {
            @Override
            protected void cache(Context context, List<User> users) throws Exception {
                new UserDAO().cacheAllUsers(context, users, groupId);
            }
        };
    }

    public static void getMentions(String filter, NetworkRequestCallBack<List<Mention>> callBack) {
        getProvider().getMetadataTagsV2Service().getMentions(filter, callBack);
    }

    public static void getHashtags(String filter, NetworkRequestCallBack<List<Hashtag>> callBack) {
        getProvider().getMetadataTagsV2Service().getHashtags(filter, callBack);
    }

    // Items

    public static void getItemById(String itemId, ResultReceiver receiver) {
        getProvider().getItemsV2Service().getItem(itemId, new CachingCallBack<Item>(receiver) {
            @Override
            protected void cache(Context context, Item item) throws Exception {
                new ItemDAO().cache(context, item);
            }
        });
    }

    /**
     * Adds the item to the user's agenda and bookmarks, or with bookmark false removes it.
     */
    public static void bookmark(String itemId, boolean bookmark, NetworkRequestCallBack<ItemFavorite> callBack) {
        // Bookmarker calls this and changes the local cache itself only after the answer.
        getProvider().getItemsV2Service().setFavorite(itemId, bookmark, callBack);
    }

    public static void getItemRatings(String itemId, ResultReceiver receiver) {
        getProvider().getItemsV2Service().getItemRatings(itemId, new CachingCallBack<List<ItemRating>>(receiver) {
            @Override
            protected void cache(Context context, List<ItemRating> ratings) throws Exception {
                // RemoteContentHandler turns the ratings into provider operations; an empty or
                // null batch writes nothing.
                applyBatch(context, new RemoteContentHandler().parseItemRatings(ratings));
            }
        });
    }

    public static void rateItem(String itemId, int rating, String comment, NetworkRequestCallBack<ItemRating> callBack) {
        getProvider().getItemsV2Service().rateItem(itemId, rating, comment, callBack);
    }

    public static void createShowup(String itemId, NetworkRequestCallBack<Showup> callBack) {
        getProvider().getItemsV2Service().createShowup(itemId, callBack);
    }

    public static void sendInformationRequest(String itemId, String note, NetworkRequestCallBack<List<Lead>> callBack) {
        // Both information-request calls answer with a list of leads rather than a single one.
        getProvider().getLeadBaseService().sendInformationRequest(itemId, note, callBack);
    }

    public static void cancelInformationRequest(String itemId, NetworkRequestCallBack<List<Lead>> callBack) {
        getProvider().getLeadBaseService().cancelInformationRequest(itemId, callBack);
    }

    public static void getLeads(ResultReceiver receiver) {
        getProvider().getLeadBaseService().getLeads(new CachingCallBack<List<Lead>>(receiver) {
            @Override
            protected void cache(Context context, List<Lead> leads) throws Exception {
                applyBatch(context, new RemoteContentHandler().parseLeads(leads));
            }
        });
    }

    /**
     * Uploads a lead captured on this device; the answer is the stored lead.
     */
    public static void saveLead(Lead lead, NetworkRequestCallBack<Lead> callBack) {
        getProvider().getLeadBaseService().saveLead(lead, callBack);
    }

    public static void getSessionAttendance(final String sessionId) {
        // No receiver: the scans are stored under the session id, and nobody is told when they
        // arrive.
        getProvider().getItemsV2Service().getSessionAttendance(sessionId, new CachingCallBack<List<AttendeeScan>>(null) {
            @Override
            protected void cache(Context context, List<AttendeeScan> scans) throws Exception {
                new AttendeeScanDAO().cacheAll(context, scans, sessionId);
            }
        });
    }

    public static void createSessionAttendance(String sessionId, String identifier, String scannedData, long createdAt,
                                               NetworkRequestCallBack<AttendeeScan> callBack) {
        getProvider().getItemsV2Service().createSessionAttendance(sessionId, identifier, scannedData, createdAt, callBack);
    }

    /**
     * Recommendations are not stored; the callback gets them directly.
     */
    public static void getSessionRecommendations(NetworkRequestCallBack<List<Recommendation>> callBack) {
        getProvider().getRecommendationService().getSessionRecommendations(callBack);
    }

    public static void getPeopleRecommendations(String userId, NetworkRequestCallBack<List<Recommendation>> callBack) {
        getProvider().getRecommendationService().getPeopleRecommendations(userId, callBack);
    }

    // Polls

    public static void getPollById(String pollId, ResultReceiver receiver) {
        getProvider().getSurveysV2Service().getPoll(pollId, new CachingCallBack<Poll>(receiver) {
            @Override
            protected void cache(Context context, Poll poll) throws Exception {
                // A single poll and an item's polls go through separate parsers, parseSinglePoll
                // and parsePolls.
                applyBatch(context, new RemoteContentHandler().parseSinglePoll(poll));
            }
        });
    }

    public static void getPollsByItemId(String itemId, ResultReceiver receiver) {
        getProvider().getSurveysV2Service().getPollsForItem(itemId, new CachingCallBack<List<Poll>>(receiver) {
            @Override
            protected void cache(Context context, List<Poll> polls) throws Exception {
                applyBatch(context, new RemoteContentHandler().parsePolls(polls));
            }
        });
    }

    public static void answerPoll(String optionId, String pollId, NetworkRequestCallBack<SinglePollResponse> callBack) {
        getProvider().getSurveysV2Service().answerPoll(optionId, pollId, callBack);
    }

    public static void answerSurvey(String surveyId, String itemId, Map<String, List<String>> responses,
                                    NetworkRequestCallBack<List<SurveyQuestionResponse>> callBack) {
        // responses maps each key to a list, so one key can carry several answers.
        getProvider().getSurveysV2Service().answerSurvey(surveyId, itemId, responses, callBack);
    }

    // Exhibitors

    public static void getCollateralByItemId(final String itemId, ResultReceiver receiver) {
        getProvider().getCollateralService().getCollateral(itemId, new CachingCallBack<List<Collateral>>(receiver) {
            @Override
            protected void cache(Context context, List<Collateral> collateral) throws Exception {
                // The DAO is built for the item, so the collateral is stored under that item.
                new CollateralDao(itemId).cacheAll(context, collateral);
            }
        });
    }

    public static void getProductsByItemId(final String itemId, ResultReceiver receiver) {
        getProvider().getProductService().getProducts(itemId, new CachingCallBack<List<ProductExhib>>(receiver) {
            @Override
            protected void cache(Context context, List<ProductExhib> products) throws Exception {
                new ProductDao(itemId).cacheAll(context, products);
            }
        });
    }

    public static void getExhibitorBooths(NetworkRequestCallBack<List<ExhibitorBooth>> callBack) {
        // Booths go straight to the callback and are not stored.
        getProvider().getBoothV2Service().getBooths(callBack);
    }

    public static void sendAllCollateralEmail(String exhibitorId, NetworkRequestCallBack<Void> callBack) {
        getProvider().getCollateralService().emailAllCollateral(exhibitorId, callBack);
    }

    public static void sendCollateralEmailById(String exhibitorId, String collateralId, NetworkRequestCallBack<Void> callBack) {
        getProvider().getCollateralService().emailCollateral(exhibitorId, collateralId, callBack);
    }

    public static void getAllTargetedOffers(ResultReceiver receiver) {
        getProvider().getTargetedOfferService().getOffers(new CachingCallBack<List<TargetedOffer>>(receiver) {
            @Override
            protected void cache(Context context, List<TargetedOffer> offers) throws Exception {
                new TargetedOfferDAO().cacheAll(context, offers);
            }
        });
    }

    public static void redeemTargetedOffer(String offerId, String exhibitorId, String collateralId, NetworkRequestCallBack<Boolean> callBack) {
        getProvider().getTargetedOfferService().redeemOffer(offerId, exhibitorId, collateralId, callBack);
    }

    // Meetings

    public static void getAllMeetings(NetworkRequestCallBack<MeetingListResponse> callBack) {
        getProvider().getRequestMeetingService().getAllMeetings(callBack);
    }

    public static void getMeeting(String meetingId, NetworkRequestCallBack<MeetingModel> callBack) {
        getProvider().getRequestMeetingService().getMeeting(meetingId, callBack);
    }

    public static void cancelMeeting(String meetingId, String reason, boolean isEventOrganizer, NetworkRequestCallBack<Boolean> callBack) {
        getProvider().getRequestMeetingService().cancelMeeting(meetingId, reason, isEventOrganizer, callBack);
    }

    /**
     * There are two requestMeeting overloads. This one sends a free-text message for an item and
     * gets no value back; the other sends a full Meeting and gets the created MeetingModel.
     */
    public static void requestMeeting(String itemId, String message, NetworkRequestCallBack<Void> callBack) {
        getProvider().getRequestMeetingService().requestMeeting(itemId, message, callBack);
    }

    public static void getMeetingAvailability(String userId, int minutes, NetworkRequestCallBack<MeetingRequestResponse> callBack) {
        getProvider().getRequestMeetingService().getMeetingAvailability(userId, minutes, callBack);
    }

    public static void requestMeeting(Meeting meeting, NetworkRequestCallBack<MeetingModel> callBack) {
        getProvider().getRequestMeetingService().requestMeeting(meeting, callBack);
    }

    public static void acceptOrDeclineMeeting(String meetingId, boolean accept, NetworkRequestCallBack<Boolean> callBack) {
        getProvider().getRequestMeetingService().respondToMeeting(meetingId, accept, callBack);
    }

    // Activity feed

    public static void getActivityFeedGroups(Date modifiedBefore, ResultReceiver receiver) {
        // modifiedBefore selects the page of groups to fetch. It also goes to the caching
        // callback, which passes it with the grouping id to RemoteContentHandler; the event feed
        // uses a null grouping id.
        getProvider().getActivityFeedV2Service().getActivityGroups(modifiedBefore, cacheActivityGroups(receiver, modifiedBefore, null));
    }

    public static void getActivityFeedForUser(Date modifiedBefore, String userId, ResultReceiver receiver) {
        // Stored with the user id as grouping id.
        getProvider().getActivityFeedV2Service().getActivitiesForUser(userId, modifiedBefore, cacheActivityGroups(receiver, modifiedBefore, userId));
    }

    public static void getActivityFeedForHashTag(Date modifiedBefore, String hashtag, ResultReceiver receiver) {
        // Stored with the hashtag as grouping id.
        getProvider().getActivityFeedV2Service().getActivitiesForHashtag(hashtag, modifiedBefore, cacheActivityGroups(receiver, modifiedBefore, hashtag));
    }

    /**
     * The item's feed comes with its check-ins, which are stored too.
     */
    public static void getActivityFeedForItem(Date modifiedBefore, String itemId, ResultReceiver receiver) {
        getProvider().getActivityFeedV2Service().getActivitiesForItem(itemId, modifiedBefore,
                new ActivityGroupsCallBack(receiver, modifiedBefore, itemId) {
                    // Holds the supplement of the latest answer, which cache reads.
                    private ShowupSupplementResponse mSupplement;

                    @Override
                    @SuppressWarnings("unchecked")
                    protected void handleResponse(ApiResponse<List<ActivityFeedGroup>> response) {
                        // The cast expects this endpoint's answer to be a SupplementalApiResponse
                        // carrying a ShowupSupplementResponse; another response type throws
                        // ClassCastException. The supplement is saved before super.handleResponse,
                        // so it is already in place if that call leads to cache.
                        mSupplement = ((SupplementalApiResponse<List<ActivityFeedGroup>, ShowupSupplementResponse>) response).getSupplement();
                        super.handleResponse(response);
                    }

                    @Override
                    protected void cache(Context context, List<ActivityFeedGroup> groups) throws Exception {
                        // Groups are stored first; showups follow only when the supplement and its
                        // list are both present.
                        super.cache(context, groups);
                        if (mSupplement != null && mSupplement.getShowups() != null) {
                            applyBatch(context, new RemoteContentHandler().parseShowups(mSupplement.getShowups()));
                        }
                    }
                });
    }

    private static ActivityGroupsCallBack cacheActivityGroups(ResultReceiver receiver, Date modifiedBefore, String groupingId) {
        // Shared by the event, user and hashtag feeds; the item feed subclasses the same callback
        // to add showups.
        return new ActivityGroupsCallBack(receiver, modifiedBefore, groupingId);
    }

    /**
     * Stores a page of activity groups under their grouping id (the user, item or hashtag; null for
     * the event's feed). An empty page is reported with "EMPTY_LIST", a short one with "PAGE_END".
     */
    private static class ActivityGroupsCallBack extends CachingCallBack<List<ActivityFeedGroup>> {
        /**
         * The date of the page being fetched, passed to the parser with the grouping id.
         */
        private final Date mModifiedBefore;
        private final String mGroupingId;

        ActivityGroupsCallBack(ResultReceiver receiver, Date modifiedBefore, String groupingId) {
            super(receiver);
            mModifiedBefore = modifiedBefore;
            mGroupingId = groupingId;
        }

        @Override
        protected void cache(Context context, List<ActivityFeedGroup> groups) throws Exception {
            applyBatch(context, new RemoteContentHandler().parseActivityFeedGroup(groups, mModifiedBefore, mGroupingId));
        }

        @Override
        protected void putResultExtras(Bundle resultData, List<ActivityFeedGroup> groups) {
            // Page flags are computed against the activity feed size of 20.
            putPageExtras(resultData, groups, ACTIVITY_FEED_PAGE_SIZE);
        }
    }

    public static void getPhotoFeedImages(int page, ResultReceiver receiver) {
        getProvider().getActivityFeedV2Service().getPhotoFeedImages(page, new CachingCallBack<List<PhotoFeed>>(receiver) {
            @Override
            protected void cache(Context context, List<PhotoFeed> photos) throws Exception {
                // Each photo becomes one insert into the photo feed table. Nothing is deleted, so
                // each stored page adds rows.
                ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                for (PhotoFeed photo : photos) {
                    batch.add(ContentProviderOperation.newInsert(PhotoFeedTable.CONTENT_URI)
                            .withValues(photo.getContentValues()).build());
                }
                applyBatch(context, batch);
            }

            @Override
            protected void putResultExtras(Bundle resultData, List<PhotoFeed> photos) {
                // Page flags use the photo page size of 50, so a page of exactly 50 photos reports
                // that more may follow.
                putPageExtras(resultData, photos, PHOTO_FEED_PAGE_SIZE);
            }
        });
    }

    public static void getActivity(String activityId, NetworkRequestCallBack<ActivityFeedGroup> callBack) {
        // A single activity is not stored.
        getProvider().getActivityFeedV2Service().getActivity(activityId, callBack);
    }

    public static void createComment(String activityId, CheckinComment comment, NetworkRequestCallBack<CheckinComment> callBack) {
        getProvider().getActivityFeedV2Service().createComment(activityId, comment, callBack);
    }

    /**
     * Likes the check-in, or with like false takes the like back (the answer then has no value).
     */
    @SuppressWarnings("unchecked")
    public static void likeCheckin(String activityId, boolean like, NetworkRequestCallBack<LikeCheckIn> callBack) {
        // Liking and unliking use different service calls: createLike answers with a LikeCheckIn,
        // deleteLike with no value.
        if (like) {
            getProvider().getActivityFeedV2Service().createLike(activityId, callBack);
        } else {
            // Java does not allow a direct cast from NetworkRequestCallBack<LikeCheckIn> to
            // NetworkRequestCallBack<Void>, so the cast goes through the wildcard type. Generics
            // are erased, so the caller's callback object is handed over unchanged.
            getProvider().getActivityFeedV2Service().deleteLike(activityId, (NetworkRequestCallBack<Void>) (NetworkRequestCallBack<?>) callBack);
        }
    }

    public static void createCheckin(CheckinPost checkinPost, NetworkRequestCallBack<ActivityFeedItem> callBack) {
        getProvider().getActivityFeedV2Service().createCheckin(checkinPost, callBack);
    }

    public static void uploadImage(String checkinId, byte[] image, NetworkRequestCallBack<Image> callBack) {
        getProvider().getActivityFeedV2Service().uploadImage(checkinId, image, callBack);
    }

    /**
     * EMPTY_LIST is put only when the page is null or empty; PAGE_END is always put. With a page
     * size of 20: no groups sets both to true, 13 groups sets only PAGE_END to true, and 20 groups
     * sets PAGE_END to false, since a full page may have more behind it.
     */
    private static void putPageExtras(Bundle resultData, List<?> page, int pageSize) {
        if (page == null || page.isEmpty()) {
            resultData.putBoolean("EMPTY_LIST", true);
        }
        resultData.putBoolean("PAGE_END", page == null || page.size() < pageSize);
    }

    private static void applyBatch(Context context, List<ContentProviderOperation> batch) throws Exception {
        // A null or empty batch skips the provider call entirely.
        if (batch != null && !batch.isEmpty()) {
            // ContentResolver.applyBatch takes an ArrayList, hence the new list. The authority
            // comes from resources, and any failure is thrown on to the caller's cache method.
            context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), new ArrayList<>(batch));
        }
    }
}
