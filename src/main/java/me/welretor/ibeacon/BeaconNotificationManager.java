/*
 * Turns a beacon sighting into a system notification. If a scheduled message is given,
 * handleBeaconNotification shows its title and body at once, links it to an action activity and
 * records a "scheduled" metric. With no message, it runs a background task that reads the beacon's
 * item name from the content provider. Only when a name is found does it post a notification that
 * opens the item's action activity.
 */
package me.welretor.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.BeaconMessage;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class BeaconNotificationManager {
    private Context mContext;

    BeaconNotificationManager(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Only a non-null message is tracked; the headcount path records no metric.
     */
    protected void handleBeaconNotification(DDBeacon ddBeacon, BeaconMessage beaconMessage) {
        if (beaconMessage != null) {
            showMessageNotification(ddBeacon, beaconMessage);
            trackNotification(ddBeacon, beaconMessage, "scheduled");
        } else {
            showHeadcountNotification(ddBeacon);
        }
    }

    /**
     * The notification id comes from the message id, so a newer message with the same id replaces
     * the older one on screen.
     */
    private void showMessageNotification(DDBeacon ddBeacon, BeaconMessage beaconMessage) { // Create intent using the Activity Action Link info

        String messageID = beaconMessage.getId();
        String actionLink = beaconMessage.getActionButtonLink();

        Intent intent = BeaconMessageActionActivity.createIntent(mContext, actionLink, messageID, ddBeacon.getBeaconTrackingObject());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(beaconMessage.getTitle())
                .setContentText(beaconMessage.getBody())
                .setColor(UIUtils.getPrimaryColor(mContext))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setLargeIcon(UIUtils.getAppIconAsBitmap(mContext))
                .setSmallIcon(R.drawable.notifications_icon)
                .setContentIntent(PendingIntent.getActivity(mContext, ddBeacon.hashCode(), intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(beaconMessage.getBody()));

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-numeric message id makes parseInt throw here; the exception is caught and logged,
        // and no notification appears.
        try {
            manager.notify(Integer.parseInt(beaconMessage.getId()), builder.build());
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs on the main thread from onPostExecute with a non-null name. The numeric item id serves
     * both as the notification id and, through its hash, as the PendingIntent request code.
     */
    private void createAndShowHeadcountNotification(String itemId, String itemName) {
        Intent intent = ShowupAndShowItemActionActivity.createIntent(mContext, itemId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(UIUtils.getPrimaryColor(mContext))
                .setLargeIcon(UIUtils.getAppIconAsBitmap(mContext))
                .setContentTitle(mContext.getString(R.string.beacon_notification_title))
                .setContentText(mContext.getString(R.string.beacon_notification_content, itemName))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, itemId.hashCode(), intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.drawable.notifications_icon);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(Integer.parseInt(itemId), builder.build());
    }

    /**
     * Returns at once; the notification, if any, appears later once the item lookup finishes.
     */
    protected void showHeadcountNotification(DDBeacon ddBeacon) {
        String itemId = ddBeacon.getBeaconItemId();
        new GetItemNameTask().execute(itemId);
    }

    /**
     * A new instance is needed for each lookup, because an AsyncTask can only be executed once.
     */
    private class GetItemNameTask extends AsyncTask<String, String, String> {
        private String itemId;

        @Override
        protected String doInBackground(String... strings) {
            // The id is kept in a field so onPostExecute can read it on the main thread; AsyncTask
            // makes values written in doInBackground visible there.
            itemId = strings[0];
            Cursor cursor = mContext.getContentResolver().query(ItemTable.buildItemUri(itemId), UtilCursor.IItemsQuery.PROJECTION, null, null, null);
            String itemName = null;
            // Only the first row is read, and its value in column index 4 of the projection
            // becomes the name. An empty result leaves the name null.
            if (cursor.moveToFirst()) {
                itemName = cursor.getString(4);
            }
            cursor.close();
            return itemName;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A missing item gives a null name, and then no notification is posted.
            if (s != null)
                createAndShowHeadcountNotification(itemId, s);
        }
    }

    /**
     * "State" records whether the notification was scheduled or cancelled; this class only passes
     * "scheduled".
     */
    private void trackNotification(DDBeacon ddBeacon, BeaconMessage beaconMessage, String scheduledCanceledState) {
        MetricBuilder.create().setMetricType("notification")
                .setIdentifier("beacon")
                .addMetadata("MessageId", beaconMessage.getId())
                .addMetadata("Type", beaconMessage.getTypeString())
                .addMetadata("Beacon", ddBeacon.getBeaconTrackingObject())
                .addMetadata("State", scheduledCanceledState)
                .addMetadata("Source", "local")
                .track();
    }
}
