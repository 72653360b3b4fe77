package me.welretor.model.activityfeed;

/**
 * The kinds of activity cards; the activity table stores the ordinal, so new kinds go at the end.
 */
public enum ActivityType {
    UNKNOWN,
    ITEM_FAVORITED,
    ITEM_CHECKEDIN,
    USER_FOLLOWED,
    ITEM_RATED,
    USER_GROUP_JOINED,
    SESSION_ADDED_TO_AGENDA,
    PROMOTED_POST,
    TREND,
    POLL,
    UPCOMING_SESSIONS,
    SURVEYS_TO_COMPLETE,
    RATINGS_TO_COMPLETE,
    SATISFACTION,
    TARGETED_OFFER
}
