package me.welretor.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * The backoff that the server asks for with the X-DDAPI-Backoff header (seconds): an API, keyed by
 * its path, is not called again until its time has passed, counted on the clock that Handler uses.
 */
public class ApiDoNotCallManager {

    private final Map<String, Long> mDoNotCallUntil = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface CanCallListener {
        void onSafeToCall();
    }

    public synchronized void addDoNotCall(String tag, long backoffSeconds) {
        mDoNotCallUntil.put(tag, SystemClock.uptimeMillis() + backoffSeconds * 1000L);
    }

    /**
     * Milliseconds left before the API may be called again; 0 when it may be called now.
     */
    public synchronized long getDoNotCallTimeLeft(String tag) {
        Long until = mDoNotCallUntil.get(tag);
        if (until == null) {
            return 0;
        }
        long left = until - SystemClock.uptimeMillis();
        if (left <= 0) {
            mDoNotCallUntil.remove(tag);
            return 0;
        }
        return left;
    }

    /**
     * True when the API may be called now. Otherwise false, and the listener is called on the main
     * thread once the time has passed.
     */
    public boolean canCallAPi(String tag, final CanCallListener listener) {
        long left = getDoNotCallTimeLeft(tag);
        if (left == 0) {
            return true;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSafeToCall();
            }
        }, left);
        return false;
    }
}
