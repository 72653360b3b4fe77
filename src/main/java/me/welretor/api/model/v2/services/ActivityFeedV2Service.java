/*
 * Declares the activity feed calls without implementing them. Each method hands its result to the
 * NetworkRequestCallBack it is given and returns nothing. Reads cover feed groups by event,
 * hashtag, user and item, a single activity, and pages of photos. Writes cover likes, comments,
 * check-ins, flags and check-in images.
 */
package me.welretor.api.model.v2.services;

import java.util.Date;
import java.util.List;

import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.CheckinComment;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.PhotoFeed;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;

/**
 * The activity feed: groups of activities (for the event, a user, an item or a hashtag), the photo
 * feed, and likes, comments, flags, check-ins and their photos.
 */
public interface ActivityFeedV2Service {

    /**
     * The four group reads take the same Date bound and answer with the same
     * List<ActivityFeedGroup> shape; they differ only in their subject.
     */
    void getActivityGroups(Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack);

    void getPhotoFeedImages(int page, NetworkRequestCallBack<List<PhotoFeed>> networkRequestCallBack);

    void getActivitiesForHashtag(String hashtag, Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack);

    void getActivitiesForUser(String userId, Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack);

    void getActivitiesForItem(String itemId, Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack);

    void getActivity(String itemId, NetworkRequestCallBack<ActivityFeedGroup> networkRequestCallBack);

    void createLike(String activityId, NetworkRequestCallBack<LikeCheckIn> networkRequestCallBack);

    /**
     * Removing a like or a comment answers with Void, so the callback has no value to read.
     */
    void deleteLike(String activityId, NetworkRequestCallBack<Void> networkRequestCallBack);

    void createComment(String activityId, CheckinComment comment, NetworkRequestCallBack<CheckinComment> networkRequestCallBack);

    void deleteComment(String activityId, String commentId, NetworkRequestCallBack<Void> networkRequestCallBack);

    /**
     * Unlike the other removals, deleting a check-in answers with an ActivityFeedItem.
     */
    void deleteCheckin(String activityId, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack);

    void flagCheckin(String activityId, NetworkRequestCallBack<Boolean> networkRequestCallBack);

    void createCheckin(CheckinPost checkinPost, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack);

    /**
     * The image is given as raw bytes, together with the id of the check-in it belongs to.
     */
    void uploadImage(String checkinId, byte[] image, NetworkRequestCallBack<Image> networkRequestCallBack);
}
