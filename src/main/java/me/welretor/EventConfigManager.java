package me.welretor;

import android.content.Context;

import me.welretor.model.Admin;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The event the user has picked, with its configuration, as StateManager keeps it. The parsed
 * event is reused until a different one is stored; with none picked it is an empty event (no id).
 */
public class EventConfigManager {

    private static EventConfigManager sInstance;

    private Context mContext;
    private String mEventJson;
    private Admin mEventConfig;

    private EventConfigManager() {
    }

    public static synchronized EventConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventConfigManager();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public synchronized Admin getEventConfig() {
        String json = StateManager.getCurrentEventJson(mContext);
        if (mEventConfig == null || !StringUtils.equals(json, mEventJson)) {
            Admin event = StateManager.getCurrentEvent(mContext);
            mEventConfig = event == null ? new Admin() : event;
            mEventJson = json;
        }
        return mEventConfig;
    }
}
