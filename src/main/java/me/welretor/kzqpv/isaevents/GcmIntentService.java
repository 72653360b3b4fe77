package me.welretor.kzqpv.isaevents;

import android.app.IntentService;
import android.content.Intent;

import me.welretor.ui.util.PushNotificationHelper;

/**
 * Shows the push messages that GcmBroadcastReceiver hands over; the message's "payload" extra is
 * the JSON that PushNotificationHelper reads.
 */
public class GcmIntentService extends IntentService {

    public static final String PAYLOAD = "payload";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String payload = intent.getStringExtra(PAYLOAD);
        if (payload != null) {
            PushNotificationHelper helper = new PushNotificationHelper(this, payload);
            helper.showNotification();
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
