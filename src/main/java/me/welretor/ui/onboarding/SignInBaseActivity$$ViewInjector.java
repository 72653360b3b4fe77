/*
 * Binds the sign-in activity's view fields to views in its layout, and clears them again. inject
 * looks up six views by id through the finder and casts each one onto the matching field of the
 * target. reset sets every one of those fields back to null.
 */
package me.welretor.ui.onboarding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;

public class SignInBaseActivity$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, and its string names the field or fields being
   * bound. A wrong cast raises a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final me.welretor.ui.onboarding.SignInBaseActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, me.welretor.R.id.submit_button, "field 'submitButton'");
    target.submitButton = (Button) view;
    // One event_logo view fills two fields: eventLogoView as an ImageView and eventLogo as a plain
    // View.
    view = finder.findRequiredView(source, me.welretor.R.id.event_logo, "field 'eventLogoView' and field 'eventLogo'");
    target.eventLogoView = (ImageView) view;
    target.eventLogo = view;
    view = finder.findRequiredView(source, me.welretor.R.id.contact_support, "field 'contactSupport'");
    target.contactSupport = (TextView) view;
    view = finder.findRequiredView(source, me.welretor.R.id.signin_privacy_policy, "field 'signinPrivacyPolicy'");
    target.signinPrivacyPolicy = (TextView) view;
    view = finder.findRequiredView(source, me.welretor.R.id.error_message, "field 'errorMessage'");
    target.errorMessage = (TextView) view;
    view = finder.findRequiredView(source, me.welretor.R.id.top_container, "field 'topContainer'");
    target.topContainer = (ViewGroup) view;
  }

  /**
   * Nulls all seven fields, including both references to the event logo.
   */
  public static void reset(me.welretor.ui.onboarding.SignInBaseActivity target) {
    target.submitButton = null;
    target.eventLogoView = null;
    target.eventLogo = null;
    target.contactSupport = null;
    target.signinPrivacyPolicy = null;
    target.errorMessage = null;
    target.topContainer = null;
  }
}
