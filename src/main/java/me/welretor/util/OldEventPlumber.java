package me.welretor.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.api.network.EventQueueManager;
import me.welretor.cache.service.CacheManager;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.dao.DDProvider;
import me.welretor.events.AgendaAlarmEvents;

/**
 * Tears down the state of the previous event: network requests, notifications, agenda alarms,
 * cache tasks and channel state. The database is wiped only after the agenda alarm service
 * reports, through the EventBus, that alarms were cancelled.
 */
public class OldEventPlumber {

    private static final String TAG = LogUtils.getTag(OldEventPlumber.class);

    /**
     * Context to be used during the process
     */
    private Context mContext;
    /**
     * Database wrapper
     */
    @Inject
    DDSquidDatabase mDDSquidDatabase;
    /**
     * Cache manager. used to cancel all pending tasks
     */
    @Inject
    CacheManager mCacheManager;
    /**
     * Async queue manager. used to cancel any pending requests
     */
    @Inject
    EventQueueManager mEventQueueManager;
    /**
     * Flag to indicate if cleaner is running
     */
    private boolean isCleaningDb;
    /**
     * The listener to inform about the completion of the cleaning
     */
    private EventCleanerListener mEventCleanerListener;

    /**
     * Registers on the EventBus right away; registration is removed only by stop(), which runs
     * once the database cleaning thread ends.
     */
    public OldEventPlumber(@NonNull final Context context, EventCleanerListener eventCleanerListener) {
        mEventCleanerListener = eventCleanerListener;
        mContext = context.getApplicationContext();
        ((WelreTorApplication) mContext).inject(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Does not wipe the database itself; that waits for the AgendaAlarmCanceledEvent produced by
     * the CANCEL request sent here.
     */
    public void clean() {
        cancelPendingNetworkRequests();
        cancelNotificationFromOldEvent();
        cancelPendingAgendaNotifications();
        cancelPendingCacheTask();
        removeChannelStates();
    }

    public void removeListener() {
        mEventCleanerListener = null;
    }

     public void removeChannelStates(){
         ChannelStateManager.clearChannelState(this.mContext);
    }

    /**
     * Upon this events, the cleaning process will be started.
     */
    public void onEvent(AgendaAlarmEvents.AgendaAlarmCanceledEvent agendaAlarmCanceledEvent) {
        // The flag is set before the thread starts, so the worker reads it as true and deletes the
        // EventUpdater rows.
        if (!isCleaningDb) {
            isCleaningDb = true;
            cleanOldDB();
        }
    }

    private void cancelNotificationFromOldEvent() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Asks the agenda alarm service to cancel the pending agenda alarms.
     */
    private void cancelPendingAgendaNotifications() {
        Intent intent = AgendaAlarmService
                .createIntent(mContext, "CANCEL");
        mContext.startService(intent);
    }

    private void cancelPendingNetworkRequests() {
        // The filter accepts every request, so all queued requests are cancelled, not just those
        // of the old event.
        mEventQueueManager.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    private void cancelPendingCacheTask() {
        mCacheManager.cancelAllTask();
    }

    /**
     * Runs off the calling thread because deleting through the content resolver and clearing the
     * database block. The listener is therefore called on this worker thread.
     */
    private void cleanOldDB() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isCleaningDb) {
                        mContext.getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
                    }
                    mDDSquidDatabase.clearDatabase();
                    if (mEventCleanerListener != null) {
                        mEventCleanerListener.onCleaningComplete();
                    }
                } catch (Exception e) {
                    DDLog.e(TAG, e.getMessage(), e);
                } finally {
                    // Runs whether or not cleaning succeeded, so the listener is called at most
                    // once and only on success.
                    stop();
                }

            }
        }).start();
    }

    private void stop() {
        EventBus.getDefault().unregister(this);
        removeListener();
    }

    /**
     * Listener to inform of the completion of the cleaning
     * process
     */
    public interface EventCleanerListener {
        void onCleaningComplete();
    }
}
