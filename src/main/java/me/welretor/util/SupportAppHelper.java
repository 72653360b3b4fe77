/*
 * Opens an email app with a support message for the signed-in user. The address is the cloud
 * config's SupportEmail setting, or the app's support address when that setting is missing. The
 * subject is the app name followed by the support label. The body fills a template with the app
 * name, the username, device info and version name. If no app can take the email, the error is
 * logged and a short toast is shown.
 */
package me.welretor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.ui.util.UIUtils;

/**
 * Support for the signed-in attendee: an email to the event's support address (the
 * "SupportEmail" setting, else the app's own support address) that names the user and device.
 */
public class SupportAppHelper {

    private final Context mContext;

    public SupportAppHelper(Context context) {
        // Only the application context is kept; the activity that starts the email is passed to
        // each showSupport call.
        mContext = context.getApplicationContext();
    }

    public void showSupport(Activity activity) {
        String address = CloudConfigFileManager.getSetting(mContext, CloudConfigSetting.SUPPORT_EMAIL,
                mContext.getString(R.string.support_email_address));
        String appName = mContext.getString(R.string.app_name);
        String body = mContext.getString(R.string.support_email_template, appName, StateManager.getUsername(mContext),
                UIUtils.getDeviceInfo(), UIUtils.getVersionName(mContext));
        Intent intent = UIUtils.newEmailIntent(address, appName + ": " + mContext.getString(R.string.support), body, null);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            Toast.makeText(activity, R.string.no_email_clients_installed, Toast.LENGTH_SHORT).show();
        }
    }
}
