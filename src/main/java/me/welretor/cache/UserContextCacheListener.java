package me.welretor.cache;

/**
 * Told when the current user's actions (favorites, follows, likes, ...) were reloaded.
 */
public interface UserContextCacheListener {
    void userContextCacheUpdated();
}
