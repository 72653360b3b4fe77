package me.welretor.cache.channels;

/**
 * Told when the stored chat data a cache keeps in memory has changed.
 */
interface ChannelCacheListener {
    void channelCacheUpdated();
}
