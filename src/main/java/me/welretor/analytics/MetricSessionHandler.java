/*
 * Tracks app foreground and background transitions as analytics session metrics, and keeps a
 * per-session event counter on disk. One shared handler is built from the application context. It
 * pairs startSession with endSession through a flag, so each "start" metric is followed by at most
 * one "end" metric. Starting a session wipes the stored session. The next
 * getContextSessionForMetric call then finds no id and creates a fresh random one with event
 * number 1, and each later call raises that number by one.
 */
package me.welretor.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.UUID;

import me.welretor.StateManager;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class MetricSessionHandler {

    private static final String TAG = LogUtils.getTag(MetricSessionHandler.class);
    /**
     * Created lazily by getInstance and returned to every caller after the first.
     */
    private static MetricSessionHandler mInstance;
    private final PersistentMetricSession mPersistentMetricSession;
    private final Context mContext;
    /**
     * Starts true so that the first onAppReturnedToForeground call opens a session.
     */
    private boolean isAppInBackground = true;
    /**
     * Sent as the "Start" metadata of the end metric, and reset each time the app returns to the
     * foreground.
     */
    private long mSessionStartTimeStamp = System.currentTimeMillis();
    /**
     * Guards the start/end pairing: startSession sets it and endSession clears it.
     */
    private boolean isStartSessionCalled;

    private MetricSessionHandler(Context context) {
        mContext = context.getApplicationContext();
        mPersistentMetricSession = new PersistentMetricSession(context);
    }

    public static MetricSessionHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MetricSessionHandler(context);
        }
        return mInstance;
    }

    public void onAppReturnedToForeground() {
        // Repeated foreground calls with no background call in between are ignored, so only the
        // first one starts a session and fetches startup data.
        if (isAppInBackground) {
            startSession();
            DDLog.d(TAG, "App in foreground.Start session called");
            //reset the start time as it is the start
            mSessionStartTimeStamp = System.currentTimeMillis();
            isAppInBackground = false;
            if (StateManager.isLoggedIn(mContext)) {
                // Startup data is fetched only for logged-in users.
                Utils.fetchStartUpData();
            }
        }
    }

    public void onAppInBackGround() {
        // Passes true, so the end metric goes through trackForceSync rather than track.
        endSession(true);
        DDLog.d(TAG, "App in background. End session called ");
        isAppInBackground = true;
    }

    public void endSession(boolean forceSync) {
        // Without a matching start, the end metric is skipped and only an error is logged.
        if (isStartSessionCalled) {
            Metric metric = MetricBuilder.create().setMetricType("session")
                    .setIdentifier("end").addMetadata("Start", mSessionStartTimeStamp).build();
            if (forceSync) {
                metric.trackForceSync(mContext);
            } else {
                metric.track();
            }
            isStartSessionCalled = false;
        } else {
            DDLog.e(TAG, "End session is called before start session. Not registering");
        }
    }

    public void startSession() {
        if (!isStartSessionCalled) {
            // Clearing the stored id here makes the next getExistingSession call create a new
            // session id with event number 1.
            mPersistentMetricSession.clearPreviousSession();
            MetricBuilder.create()
                    .setIdentifier("start")
                    .setMetricType("session").track();
            isStartSessionCalled = true;
        } else {
            DDLog.e(TAG, "Start session is called before end session. Not registering");
        }
    }

    protected Session getContextSessionForMetric() {
        Session session = mPersistentMetricSession.getExistingSession();
        return session;
    }

    protected static class Session implements Serializable {
        String sessionId;
        int eventId;

        protected Session(String sessionId, int eventId) {
            this.sessionId = sessionId;
            this.eventId = eventId;
        }

        @Override
        public String toString() {
            return "Session{" +
                    "sessionId='" + sessionId + '\'' +
                    ", eventId=" + eventId +
                    '}';
        }
    }

    private static class PersistentMetricSession {
        public static final String METRIC_SESSION_EVENT_ID = "metric_session_event_id";
        public static final String METRIC_SESSION_ID = "metric_session_id";
        private static final String METRIC_SHARED_PREF = "metric_storage";
        private SharedPreferences mMetricSessionSharedPref;

        protected PersistentMetricSession(Context context) {
            // One private preference file holds both the session id and the event counter.
            mMetricSessionSharedPref = context.getSharedPreferences(METRIC_SHARED_PREF,
                    Context.MODE_PRIVATE);
        }

        /**
         * Reuses the editor from clearPreviousSession, so the new id and counter 1 are written
         * after every key in the file has been removed.
         */
        private synchronized Session getNewSession() {
            SharedPreferences.Editor editor = clearPreviousSession();
            String sessionId = UUID.randomUUID().toString();
            editor.putString(METRIC_SESSION_ID, sessionId);
            editor.putInt(METRIC_SESSION_EVENT_ID, 1);
            editor.commit();
            return new Session(sessionId, 1);
        }

        @NonNull
        protected synchronized SharedPreferences.Editor clearPreviousSession() {
            SharedPreferences.Editor editor;
            editor = mMetricSessionSharedPref.edit();
            editor.clear();
            editor.commit();
            return editor;
        }

        /**
         * Synchronized like the other two methods, so the read, increment and write of the counter
         * cannot interleave between threads that share this instance; the nested calls re-enter
         * the same lock.
         */
        protected synchronized Session getExistingSession() {
            SharedPreferences.Editor editor = mMetricSessionSharedPref.edit();
            String sessionId = mMetricSessionSharedPref.getString(METRIC_SESSION_ID, null);
            Session session;
            // isBlank treats null, empty and whitespace-only ids alike.
            if (StringUtils.isBlank(sessionId)) {
                // No stored session id, so start a fresh session instead
                DDLog.e(TAG, "Session id is null for some reason. Start a new session");
                session = getNewSession();
            } else {
                // A stored 3 becomes 4, which is both saved and returned; if the id exists but the
                // counter is missing, the default 1 makes this call return 2.
                int eventId = mMetricSessionSharedPref.getInt(METRIC_SESSION_EVENT_ID, 1);
                eventId = eventId + 1;
                editor.putInt(METRIC_SESSION_EVENT_ID, eventId);
                editor.commit();
                session = new Session(sessionId, eventId);
            }
            return session;
        }
    }
}
