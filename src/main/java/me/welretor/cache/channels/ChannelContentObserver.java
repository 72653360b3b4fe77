package me.welretor.cache.channels;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells a channel cache, on the main thread, that the stored chat data changed.
 */
class ChannelContentObserver extends ContentObserver {

    private final ChannelCacheListener mListener;

    ChannelContentObserver(ChannelCacheListener listener) {
        super(new Handler(Looper.getMainLooper()));
        mListener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        mListener.channelCacheUpdated();
    }
}
