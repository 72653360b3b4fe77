package me.welretor.model;

/**
 * The services a user can connect an account of.
 */
public enum OAuthPartner {
    FACEBOOK
}
