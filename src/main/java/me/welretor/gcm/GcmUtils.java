package me.welretor.gcm;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.util.DDLog;

/**
 * Registers the device for push notifications: GCM hands out a registration id, which is kept
 * and sent to the server so that it can push to this device.
 */
public class GcmUtils {

    private static final String TAG = "GcmUtils";

    private GcmUtils() {
    }

    /**
     * Push needs Google Play services; the GCM stand-in this app is built with is always there, so
     * no error dialog is ever shown.
     */
    public static boolean checkPlayServices(Activity activity) {
        return true;
    }

    /**
     * Dismisses the Play services error dialog, which the stand-in never shows.
     */
    public static void closeDialog() {
    }

    public static void registerInBackground(final GoogleCloudMessaging gcm) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return gcm.register(WelreTorApplication.getInstance().getString(R.string.gcm_sender_id));
                } catch (IOException e) {
                    DDLog.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final String registrationId) {
                if (registrationId != null) {
                    ServerApi.registerForPushNotifications(registrationId, new NetworkRequestCallBack<Void>() {
                        @Override
                        protected void handleResponse(ApiResponse<Void> response) {
                            StateManager.setPushRegistrationId(WelreTorApplication.getInstance(), registrationId);
                        }
                    });
                }
            }
        }.execute();
    }
}
