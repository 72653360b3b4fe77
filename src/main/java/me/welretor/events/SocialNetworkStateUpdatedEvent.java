package me.welretor.events;

import me.welretor.model.User;

/**
 * Posted when a user's connection to a social network has changed.
 */
public class SocialNetworkStateUpdatedEvent {

    private final User mUser;

    public SocialNetworkStateUpdatedEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
