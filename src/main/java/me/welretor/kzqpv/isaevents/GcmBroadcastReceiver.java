package me.welretor.kzqpv.isaevents;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
    	Log.d("GcmIntentService", "Onreceive");
        // The package name is read at runtime, so the explicit component keeps pointing at
        // GcmIntentService in whichever package this build runs as.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
    	Log.d("GcmIntentService", context.getPackageName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // RESULT_OK is set only after the wakeful service start has been requested.
        setResultCode(Activity.RESULT_OK);
    }
}
