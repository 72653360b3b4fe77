package me.welretor.model;

/**
 * The kinds of the current user's actions kept in the user sync table, stored by ordinal.
 */
public enum UserAction {
    LIKE,
    FOLLOWER,
    FOLLOWING,
    RATING,
    FAVORITE,
    SHOWUP,
    SURVEY_RESPONSE
}
