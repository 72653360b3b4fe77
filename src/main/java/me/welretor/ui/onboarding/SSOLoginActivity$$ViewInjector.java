/*
 * Binds and clears SSOLoginActivity's welcome label. It first delegates to the base activity's
 * injector so inherited views are handled in the same call.
 */
package me.welretor.ui.onboarding;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;

public class SSOLoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SSOLoginActivity target, Object source) {
    SignInBaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // ButterKnife's findRequiredView throws if the layout lacks welcome_label.
    view = finder.findRequiredView(source, R.id.welcome_label, "field 'welcomeLabel'");
    target.welcomeLabel = (TextView) view;
  }

  public static void reset(SSOLoginActivity target) {
    SignInBaseActivity$$ViewInjector.reset(target);
    target.welcomeLabel = null;
  }
}
