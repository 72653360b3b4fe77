/*
 * Binds the email screen's views onto its activity. inject runs the parent screen's binding first,
 * then finds the email field and the terms checkbox by id and assigns them. reset clears the
 * parent's views, then both fields.
 */
package me.welretor.ui.onboarding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import me.welretor.R;

public class SigninEnterEmailActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, SigninEnterEmailActivity target, Object source)
  {
    SignInBaseActivity$$ViewInjector.inject(finder, target, source);
    View view = finder.findRequiredView(source, R.id.emailAddress, "field 'emailAddress'");
    target.emailAddress = ((EditText)view);
    View view1 = finder.findRequiredView(source, R.id.tos, "field 'tos'");
    target.tos = ((CheckBox)view1);
  }

  public static void reset(SigninEnterEmailActivity target)
  {
    SignInBaseActivity$$ViewInjector.reset(target);
    target.emailAddress = null;
    target.tos = null;
  }
}
