/*
 * Keeps the unread notification count in step with the local notifications table. Each
 * mark-as-read sets the hidden flag on the matching rows and then recounts the rows that are still
 * unread. The count is posted as a sticky EventBus event, so subscribers that register later still
 * get the latest value. The server is told after the local update, and its response is ignored.
 */
package me.welretor.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.events.NotificationCountUpdateEvent;

/**
 * The user's notifications as read or unread: marking them read on the device and on the
 * server, and posting the unread count (sticky) as NotificationCountUpdateEvent.
 */
public class NotificationsManager {

    private static final String IS_HIDDEN = "notification_is_hidden";
    private static final String NOTIFICATION_ID = "notification_id";

    private final Context mContext;

    public NotificationsManager(Context context) {
        // Holding the application context keeps the manager from holding on to an Activity.
        mContext = context.getApplicationContext();
    }

    public void getNotificationCount() {
        int count = 0;
        // Only the hidden = 0 rows, the unread ones, are counted. A single column is projected
        // because only getCount is used.
        Cursor cursor = mContext.getContentResolver().query(NotificationsTable.CONTENT_URI, new String[] { NOTIFICATION_ID },
                IS_HIDDEN + " = 0", null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        // This is posted even when the query returns null, with a count of 0.
        EventBus.getDefault().postSticky(new NotificationCountUpdateEvent(count));
    }

    public void markNotificationAsRead(String notificationId) {
        // The local update comes first, so the count event shows the change without waiting for
        // the server.
        markAsRead(NOTIFICATION_ID + " = ?", new String[] { notificationId });
        ServerApi.markNotificationAsRead(notificationId, new NetworkRequestCallBack<Void>() {
            @Override
            protected void handleResponse(ApiResponse<Void> response) {
            }
        });
    }

    public void markAllNotificationAsRead() {
        // A null selection updates every row in the table.
        markAsRead(null, null);
        ServerApi.markAllNotificationsAsRead(new NetworkRequestCallBack<Void>() {
            @Override
            protected void handleResponse(ApiResponse<Void> response) {
            }
        });
    }

    private void markAsRead(String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues();
        values.put(IS_HIDDEN, 1);
        mContext.getContentResolver().update(NotificationsTable.CONTENT_URI, values, selection, selectionArgs);
        // Recounting after each update lets subscribers see the new count.
        getNotificationCount();
    }
}
