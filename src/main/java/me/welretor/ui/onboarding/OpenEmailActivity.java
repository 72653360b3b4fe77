/*
 * Shows the screen that tells the user an email was sent, with one button that opens the device's
 * mail app. The message comes either from a caller-supplied extra or from a reset-password string
 * built from the stored username. That choice sets mType, which is then attached to each metric
 * this screen sends. onCreate inflates the layout into the base class's content section before
 * views are injected and setupUI runs. The inherited auth and state hooks are left empty here.
 */
package me.welretor.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;

public class OpenEmailActivity extends SignInBaseActivity {
    @InjectView(R.id.email_sent_message)
    protected TextView emailSentView;
    /**
     * Set once in setupUI: "autoLogin" when the message extra is present, otherwise
     * "resetPassword". It is sent as the Type metadata on every metric below, and onResume reads
     * it only after onCreate has set it.
     */
    private String mType;

    public static final String MESSAGE_ARG = "message";

    /**
     * Puts the caller's message in the MESSAGE_ARG extra, which makes setupUI take the "autoLogin"
     * branch. REORDER_TO_FRONT brings an instance already in the task forward instead of stacking
     * a new one.
     */
    public static Intent createItent(Context context, @NonNull String message) {
        Intent intent = new Intent(context, OpenEmailActivity.class);
        intent.putExtra(MESSAGE_ARG, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place under contentSection before ButterKnife.inject can find
        // email_sent_message. Injection must also happen before setupUI, which uses the injected
        // views.
        getLayoutInflater().inflate(R.layout.open_email_layout, (ViewGroup) findViewById(R.id.contentSection), true);
        ButterKnife.inject(this);
        setupUI();
    }

    @Override
    protected void setupUI() {
        super.setupUI();

        setMargin(signinPrivacyPolicy);
        setMargin(contactSupport);

        // Only the presence of the extra decides the mode. An intent built without createItent
        // falls to the reset-password text.
        if(getIntent().hasExtra(MESSAGE_ARG)){
            emailSentView.setText(getIntent().getStringExtra(MESSAGE_ARG));
            mType = "autoLogin";
        } else {
            // Formats the reset-password message with the username held by StateManager.
            emailSentView.setText(getString(R.string.reset_password_email_sent_message, StateManager.getUsername(this)));
            mType = "resetPassword";
        }

        submitButton.setText(R.string.open_mail_app_button);
        submitButton.setAllCaps(false);
        submitButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // When offline, only an alert is shown and this screen stays open.
                if (!mIsConnected) {
                    showConnectionNotAvailableAlert();
                } else {
                    trackOpenEmailAppButton();
                    // ACTION_MAIN with CATEGORY_APP_EMAIL opens the main screen of the device's
                    // email app. finish() then removes this screen from the back stack.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                    startActivity(intent);
                    finish();
                }
            }});
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackOpenEmailActivityMetric();
        // Runs on every resume, so the button is re-enabled whenever the user comes back.
        enableSubmit(true);
    }

    @Override
    @NonNull
    protected String getEmail() {
        return null;
    }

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
    protected void handleAuthError(ResponseException e) {

    }

    /**
     * Action metric for the mail-app button, tagged with mType and the tracker's initial-login
     * flag.
     */
    private void trackOpenEmailAppButton() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("openMailApp")
                .addMetadata("Type", mType)
                .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
                .track();
    }

    private void trackOpenEmailActivityMetric() {
        // View metric sent on every resume, not only on first display.
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("emailLoginSent")
                .addMetadata("Type", mType)
                .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
                .track();
    }

    @Override
    protected void trackSendSupportEmail() {
        // Tags the support-email action with this screen's view name so it can be told apart from
        // the same action on other screens.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("emailSupport")
                .addMetadata("View", "emailLoginSent")
                .addMetadata("Type", mType)
                .addMetadata("InitialLogin",
                        LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
                .track();
    }

    @Override
    protected void trackPrivacyPolicyClick() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("privacyPolicy")
                .addMetadata("View", "enterEmail")
                .addMetadata("View", "emailLoginSent")
                .addMetadata("Type", mType)
                .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
                .track();
    }
}
