package me.welretor.events.channels;

import me.welretor.cache.channels.ChannelCache;

/**
 * Posted when one of the channel caches has reloaded.
 */
public class ChannelCacheUpdatedEvent {

    private final ChannelCache.ChannelCacheManagers mCacheManager;

    public ChannelCacheUpdatedEvent(ChannelCache.ChannelCacheManagers cacheManager) {
        mCacheManager = cacheManager;
    }

    public ChannelCache.ChannelCacheManagers getCacheManager() {
        return mCacheManager;
    }
}
