/*
 * Gathers the current user's records from one sync into ten typed lists covering likes, follows in
 * both directions, ratings and the other kinds the user produced. The class has no logic of its
 * own. Each getter hands back the stored list itself, not a copy, so a caller that adds or removes
 * entries changes the dump.
 */
package me.welretor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the current user did in the event since the last user sync.
 */
public class UserDump extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Every list starts empty when the constructor runs, so a kind with no records reads as a
     * size-zero list rather than null. followers and following share the FollowLink type and
     * differ only by which list holds a link.
     */
    private List<LikeCheckIn> likes = new ArrayList<>();
    private List<FollowLink> followers = new ArrayList<>();
    private List<FollowLink> following = new ArrayList<>();
    private List<ItemRating> ratings = new ArrayList<>();
    private List<ItemFavorite> favorites = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();
    private List<Showup> showUps = new ArrayList<>();
    private List<SurveyQuestionResponse> surveyQuestionResponses = new ArrayList<>();
    private List<UserGroup> userGroups = new ArrayList<>();
    private List<UserPollResponse> pollResponses = new ArrayList<>();

    public List<LikeCheckIn> getLikes() {
        return likes;
    }

    public List<FollowLink> getFollowers() {
        return followers;
    }

    public List<FollowLink> getFollowing() {
        return following;
    }

    public List<ItemRating> getRatings() {
        return ratings;
    }

    public List<ItemFavorite> getFavorites() {
        return favorites;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public List<Showup> getShowUps() {
        return showUps;
    }

    public List<SurveyQuestionResponse> getSurveyQuestionResponses() {
        return surveyQuestionResponses;
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public List<UserPollResponse> getPollResponses() {
        return pollResponses;
    }
}
