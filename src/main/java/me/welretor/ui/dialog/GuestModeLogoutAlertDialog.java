package me.welretor.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import me.welretor.R;
import me.welretor.image.Utils;

/**
 * Shown to a guest who tries something that needs an account: signing in means leaving guest
 * mode, so the guest is signed out into the sign-in flow.
 */
public class GuestModeLogoutAlertDialog extends AlertDialog {

    public GuestModeLogoutAlertDialog(final Context context) {
        super(context);
        setTitle(R.string.signed_in_as_a_guest);
        setMessage(context.getString(R.string.guest_mode_sign_in_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.sign_in), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.logout(context);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
