/*
 * Turns an alarm broadcast into a reminder notification. It reads the item and its start time from
 * the intent extras and formats the time in the event's time zone. It then posts a notification
 * that opens the item's details screen when tapped.
 */
package me.welretor.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import me.welretor.R;
import me.welretor.model.Item;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

/**
 * Fires on the alarms AgendaAlarmService sets before a bookmarked session starts, and shows the
 * reminder. The notification id is the item id, so the service can remove it again.
 */
public class AgendaAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Item item = (Item) intent.getSerializableExtra("business");
        // An intent without the item posts nothing.
        if (item == null) {
            return;
        }
        // The time extra is epoch milliseconds; if it is absent it falls back to 0, the epoch
        // start.
        String time = DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, new Date(intent.getLongExtra("time", 0)),
                CloudConfigFileManager.getEventConfig(context).getTimeZone());
        Intent detailsIntent = ItemDetailsFragmentActivity.createItemDetailsIntent(item.getId(), context);
        // The item id doubles as the PendingIntent request code, so it must parse as an int or a
        // NumberFormatException is thrown. Each item gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it when the same item fires again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(item.getName())
                .setContentText(context.getString(R.string.agenda_notification_starts_at, time))
                .setSmallIcon(R.drawable.notifications_icon)
                .setColor(UIUtils.getPrimaryColor(context))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, Integer.parseInt(item.getId()), detailsIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A second alarm for the same item replaces the reminder already shown rather than adding
        // one.
        manager.notify(Integer.parseInt(item.getId()), builder.build());
    }
}
