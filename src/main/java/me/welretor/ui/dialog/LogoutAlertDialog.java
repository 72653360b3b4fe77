package me.welretor.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;

/**
 * Asks the user to confirm signing out; on yes the user is signed out and the sign-in flow
 * starts again.
 */
public class LogoutAlertDialog extends AlertDialog {

    public LogoutAlertDialog(final Context context) {
        super(context);
        setTitle(R.string.menu_menu_logout);
        setMessage(context.getString(R.string.logout_confirm_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.menu_menu_logout), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MetricBuilder.create().setMetricType("action").setIdentifier("logoutButton").track();
                Utils.logout(context);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
