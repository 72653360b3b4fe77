/*
 * Shows a Twitter button on a user profile. It gives the base class the profile user's Twitter
 * name, the connection state and the icon. It passes connect, disconnect and activity results to
 * one Twitter helper, and opens the user's profile URL in a web page activity. The helper is built
 * from the view's context, so that context must be an Activity or the cast fails.
 */
package me.welretor.ui.user.profilev2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.social.Twitter;
import me.welretor.ui.phone.WebsiteFragmentActivity;

public class TwitterSocialButton extends BaseSocialButton {

  private Twitter twitter;

  public TwitterSocialButton(Context context) {
    this(context, null);
  }

  public TwitterSocialButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TwitterSocialButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // One helper per button, shared by connect, disconnect and onActivityResult, so the login
    // result reaches the same object that started it.
    twitter = new Twitter((Activity) context);
  }

  @Override
  public String getUserId() {
    return mUser.getTwitterUserName();
  }

  @Override
  public boolean isConnected() {
    return Twitter.isConnected();
  }

  @Override
  public int getDrawableRes() {
    return R.drawable.ic_twitter;
  }

  @Override
  public void disconnectAccount() {

    new AlertDialog.Builder(mContext)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.disconnect_twitter)
        .setMessage(R.string.settings_logout_confirm_message)
        .setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            twitter.disconnnectAccount((Activity) getContext());
            // Runs only after the user confirms. It redraws the button from the new connection
            // state.
            updateView();
          }
        })
        .setNegativeButton(R.string.settings_logout_confirm_no, null)
        .show();
  }

  @Override
  public void connectAccount() {
    twitter.connectAccount((Activity) mContext);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    twitter.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void viewProfile() {
    String url = Utils.createTwitterProfileUrl(mUser);

    Intent mTwitterIntent = new Intent(mContext, WebsiteFragmentActivity.class);
    // The web activity reads the URL from the "ARGS" extra. The URL is built from mUser.
    mTwitterIntent.putExtra("ARGS", url);
    mContext.startActivity(mTwitterIntent);
  }

  @Override
  public String getNetworkTrackerConstant() {
    return "twitter";
  }
}
