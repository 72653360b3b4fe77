/*
 * Screen offering two ways to finish sign-in for the already stored username: request an emailed
 * sign-in link, or go to the password screen. It builds its body by inflating two layouts into the
 * base activity's content sections, injects views, then wires the buttons. The password screen's
 * result is relayed straight to this screen's caller, and back press cancels after clearing user
 * and event state. Each choice and each showing of the screen is recorded as a metric under the
 * passwordFork view.
 */
package me.welretor.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.VolleyError;

import java.util.UUID;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;

import org.apache.commons.lang3.repacked.StringUtils;

public class AutomaticLoginActivity extends SignInBaseActivity {

  @InjectView(R.id.email_sent_message)
  protected TextView emailSentView;
  @InjectView(R.id.enter_password_text_view)
  protected TextView enterPassowrdTextView;
  @InjectView(R.id.contentSection_second)
  protected FrameLayout secondContentSection;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both layouts must be inflated before ButterKnife.inject, because the injected views live
    // inside them, and setupUI runs last because it uses those views.
    getLayoutInflater()
        .inflate(R.layout.open_email_layout, (ViewGroup) findViewById(R.id.contentSection), true);
    ((FrameLayout) findViewById(R.id.contentSection_second)).setVisibility(View.VISIBLE);
    getLayoutInflater().inflate(R.layout.automatic_login_layout, (ViewGroup) findViewById(R.id.contentSection_second), true);
    ButterKnife.inject(this);
    setupUI();
  }

  /**
   * This screen has no address field; requestMagicLink reads the stored username instead.
   */
  @Override
  @NonNull
  protected String getEmail() {
    return null;
  }

  /**
   * This hook and the ones down to handleAuthError are empty: the screen validates no input and
   * does not run authentication itself.
   */
  @Override
  protected void setUIState() {

  }

  @Override
  protected boolean isContinueEnabled() {
    return false;
  }

  @Override
  protected void handleAuthSuccess(GlobalUser globalUser) {

  }

  @Override
  protected void handleAuthError(ResponseException exception) {

  }

  @Override
  protected void setupUI() {
    super.setupUI();
    setMargin(signinPrivacyPolicy);
    setMargin(contactSupport);

    emailSentView.setText(R.string.automatic_login_message);
    submitButton.setText(R.string.automaic_login_button_text);
    submitButton.setAllCaps(false);

    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        trackAutomaticLoginButton("autoLogin");
        // The stored username serves as the address the link is sent to.
        requestMagicLink(StateManager.getUsername(AutomaticLoginActivity.this));
      }
    });

    enterPassowrdTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        trackAutomaticLoginButton("enterPassword");
        Intent intent = new Intent(AutomaticLoginActivity.this, SigninEnterPasswordActivity.class);
        // The request code is not checked in onActivityResult; whatever the password screen
        // returns is forwarded.
        startActivityForResult(intent, 2);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result, including cancellation, is passed back to the caller and this screen closes.
    setResult(resultCode, data);
    finish();
  }

  @Override
  public void onBackPressed() {
    // Stored user and event are cleared (with false passed to the state object) before reporting
    // RESULT_CANCELED.
    state.clearUserAndEvent(false);
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void trackSendSupportEmail() {
    MetricBuilder.create()
        .setMetricType("action")
        .setIdentifier("emailSupport")
        .addMetadata("View", "passwordFork")
        .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
        .track();

  }

  @Override
  protected void trackPrivacyPolicyClick() {
    MetricBuilder.create()
        .setMetricType("action")
        .setIdentifier("privacyPolicy")
        .addMetadata("View", "passwordFork")
        .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
        .track();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so coming back from another screen counts as a new view; the submit
    // button is re-enabled each time.
    trackLoginPickerViewMetric();
    enableSubmit(true);
  }

  protected void requestMagicLink(String emailAddress) {
    // A fresh identifier replaces any earlier one before each request and is then read back and
    // sent, so only the latest request's identifier stays stored.
    StateManager.setAutomaticLoginIdentifier(this, UUID.randomUUID().toString());
    ServerApi.requestMagicLinkEmail(emailAddress, StateManager.getAutomaticLoginIdentifier(this), "android", new IdentityRequestCallback<String>() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        Toast.makeText(AutomaticLoginActivity.this, getString(R.string.automatic_login_email_error), Toast.LENGTH_LONG).show();
      }

      @Override
      public void onResponse(String response) {
        // Success requires the body to equal the R.string.ok text exactly; any other body gets the
        // same toast as a network error.
        if (StringUtils.equals(response, getString(R.string.ok))) {
          // The email screen's message is formatted with the stored username.
          Intent intent = OpenEmailActivity.createItent(AutomaticLoginActivity.this, getString(R.string.automatic_login_email_sent_message, StateManager.getUsername(AutomaticLoginActivity.this)));
          startActivity(intent);
        } else {
          Toast.makeText(AutomaticLoginActivity.this, getString(R.string.automatic_login_email_error), Toast.LENGTH_LONG).show();
        }
      }

    });
  }

  /**
   * Called with "autoLogin" or "enterPassword" by the two click handlers.
   */
  private void trackAutomaticLoginButton(String passwordChoice) {
    MetricBuilder.create()
        .setMetricType("action")
        .setIdentifier("passwordForkChoice")
        .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
        .addMetadata("PasswordChoice", passwordChoice)
        .track();
  }

  private void trackLoginPickerViewMetric() {
    MetricBuilder.create()
        .setMetricType("view")
        .setIdentifier("passwordFork")
        .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
        .track();
  }

}
