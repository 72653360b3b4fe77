package me.welretor.api.model.v2.services;

import java.util.EnumMap;
import java.util.Map;

/**
 * When each dump was last stored, so that a fetch that is not forced skips a dump stored a short
 * while ago.
 */
public class ApiTimer {

    public enum TimedApi {
        DATA_DUMP,
        USER_DUMP
    }

    private static final Map<TimedApi, Long> sMarks = new EnumMap<>(TimedApi.class);

    public static synchronized void mark(TimedApi api) {
        sMarks.put(api, System.currentTimeMillis());
    }

    /**
     * True when the api was stored less than the given time ago.
     */
    public static synchronized boolean isRecent(TimedApi api, long millis) {
        Long mark = sMarks.get(api);
        return mark != null && System.currentTimeMillis() - mark < millis;
    }
}
