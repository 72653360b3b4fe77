package me.welretor.social;

import me.welretor.model.User;

/**
 * Told the user as the server has stored it, or null when the update failed.
 */
public interface UpdateUserCallback {
    void userUpdated(User user);
}
