/*
 * Turns a ResponseException into a user-facing reaction on the Activity given at construction,
 * chosen by its error code.
 */
package me.welretor.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.R;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.ui.dialog.GuestModeLogoutAlertDialog;
import me.welretor.ui.linkedinprofileimporter.CreateProfileActivity;

import org.apache.commons.lang3.repacked.StringUtils;

public class ApiErrorHandler {
  Context mContext;

  public ApiErrorHandler(Activity context) {
    mContext = context;
  }

  /**
   * Codes are checked in order: 115, 117, 1400 or 2325 toast a session-expired message and log
   * out; 2000 opens the profile-creation activity in a new task; 2001 shows the guest-mode logout
   * dialog. Any other code shows the message as a long toast, unless it is blank, contains "peer"
   * in any case, or the code is 1000, in which case nothing happens.
   */
  public void onError(ResponseException exception) {
    if (exception.getErrorCode() == 115 || exception.getErrorCode() == 117
        || exception.getErrorCode() == 1400 || exception.getErrorCode() == 2325) {
      Toast.makeText(mContext, R.string.session_expired_please_login_again_, Toast.LENGTH_LONG).show();
      Utils.logout(mContext);
    } else if (exception.getErrorCode() == 2000) {
      Intent intent = CreateProfileActivity.createProfileActivityIntent(mContext, false);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
    } else if (exception.getErrorCode() == 2001){
      GuestModeLogoutAlertDialog guestModeLogoutAlertDialog = new GuestModeLogoutAlertDialog(mContext);
      guestModeLogoutAlertDialog.show();
    } else if (StringUtils.isNotBlank(exception.getMessage()) && (!exception.getMessage().toLowerCase(Locale.US).contains("peer")) && exception.getErrorCode() != 1000) {
      Toast.makeText(mContext, exception.getMessage(), Toast.LENGTH_LONG).show();
    }
  }
}
