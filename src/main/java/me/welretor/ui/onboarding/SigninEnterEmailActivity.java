/*
 * Collects an email address or user name, lets it through only when its format and an optional
 * terms checkbox allow, and passes the trimmed value to the base class's authentication handler.
 * onCreate adds the layout to the base content section and binds the views before setupUI, because
 * every listener set up there uses the bound fields. Typing and checkbox clicks call the base
 * toggleSubmitButton. The Done key checks isContinueEnabled directly. Both paths end in
 * startEmailAuthentication, which checks the format again. The handler answers through
 * handleAuthSuccess or handleAuthError, which either set a result and close the screen or show an
 * alert.
 */
package me.welretor.ui.onboarding;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.WelreTorApplication;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;

public class SigninEnterEmailActivity extends SignInBaseActivity {

    @InjectView(R.id.emailAddress)
    protected EditText emailAddress;

    @InjectView(R.id.tos)
    protected CheckBox tos;
    /**
     * Set after the first text change, so the text-field metric is sent at most once per activity
     * instance.
     */
    private boolean misTextEnterActionTracked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout goes into the base activity's contentSection container, so super.onCreate
        // must already have set the base content view. ButterKnife.inject needs these views to
        // exist before it can bind them.
        getLayoutInflater().inflate(R.layout.signin_email, (ViewGroup) findViewById(R.id.contentSection), true);
        ButterKnife.inject(this);

        setupUI();
    }

    protected void setupUI() {
        super.setupUI();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While offline, an alert is shown and the authenticator is never called.
                if(!mIsConnected) {
                    showConnectionNotAvailableAlert();
                } else {
                    startEmailAuthentication();
                }
            }
        });

        // In user-name mode only the hint changes here. shouldValidateEmailAddress also skips the
        // format check in this mode.
        if(Utils.isUsingUserName(this)) {
            emailAddress.setHint(getResources().getString(R.string.username));
        }
        emailAddress.getBackground().setColorFilter(getResources().getColor(R.color.signin_light_grey_text), PorterDuff.Mode.SRC_IN);

        emailAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only when the terms checkbox is disabled or ticked and
                // isContinueEnabled also passes. Returning false lets TextView's own editor-action
                // handling run as well.
                if( actionId == EditorInfo.IME_ACTION_DONE && (!privacyPolicyCheckboxEnabled() || (privacyPolicyCheckboxEnabled() && tos.isChecked())) && isContinueEnabled()) {
                    startEmailAuthentication();
                }
                return false;
            }
        });

        emailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Re-evaluates the submit button on every edit, so the button follows the current
                // text.
                toggleSubmitButton();

                if (!misTextEnterActionTracked) {
                    boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext()).getInitialLogin();
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("enterEmailTextField")
                            .addMetadata("InitialLogin", isInitialLogin)
                            .addMetadata("View", "enterEmail")
                            .track();
                    misTextEnterActionTracked = true;
                }

                // The alert is hidden once the field has text. Clearing the field to empty leaves
                // any alert showing.
                if (charSequence.length() > 0 && mShowingAlert) {
                    hideAlert();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // INVISIBLE rather than GONE keeps the checkbox's space in the layout when the terms
        // option is off.
        tos.setVisibility(privacyPolicyCheckboxEnabled() ? View.VISIBLE : View.INVISIBLE);
        tos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener runs after the checkbox has toggled, so isChecked gives the
                // new state that is recorded.
                trackTOSClick(tos.isChecked());
                toggleSubmitButton();
            }
        });

        // Runs after the listeners are attached and leaves submit disabled until the input is
        // valid.
        setUIState();
        startKeyboardListener();
    }

    private void trackTOSClick(boolean selected) {
        Context context = getApplicationContext();
        LoginFlowMetricsTracker loginFlow = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(context);
        boolean isInitialLogin = loginFlow.getInitialLogin();

        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("tosAgreeCheckBox")
                .addMetadata("InitialLogin", isInitialLogin)
                .addMetadata("ToggledTo", selected ? "on" : "off")
                .track();
    }

    /**
     * Resets the screen: no alert, the field focused, and submit disabled.
     */
    protected void setUIState() {
        hideAlert();
        emailAddress.setVisibility(View.VISIBLE);
        emailAddress.requestFocus();
        enableSubmit(false);
    }

    @NonNull
    protected String getEmail() {
        return emailAddress.getText().toString().trim();
    }

    protected void startEmailAuthentication() {
        String emailAddress = getEmail();

        // The format check applies only when shouldValidateEmailAddress is true. Otherwise any
        // text, including an empty string, goes on to authentication.
        if (shouldValidateEmailAddress() && !Utils.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                showAlert(R.string.invalid_email_format);
        } else {
            boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin();
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("submitEmailButton")
                    .addMetadata("View", "enterEmail")
                    .addMetadata("Type", "keyboard")
                    .addMetadata("InitialLogin", isInitialLogin)
                    .addMetadata("EmailAddress", Utils.md5(emailAddress.toUpperCase()))
                    .track();

            // The null second argument sends no password. The outcome arrives later through
            // handleAuthSuccess or handleAuthError.
            authenticationHandler.authenticate(emailAddress, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller that sign-in was abandoned.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackEnterEmailActivityMetric();
    }

    private boolean shouldValidateEmailAddress() {
        // Validation needs both the validate_email_addresses resource flag and email mode, not
        // user-name mode.
        return getResources().getBoolean(R.bool.validate_email_addresses) && !Utils.isUsingUserName(this);
    }

    @Override
    protected boolean isContinueEnabled() {
        // Example: with validation on, "a@b" fails the matcher and gives false. With validation
        // off, any non-empty text passes. Either way an unticked but enabled terms box gives
        // false.
        boolean result = true;

        String email = getEmail();

        boolean validEmailAddress = email.length() > 0 && (Utils.EMAIL_ADDRESS.matcher(email).matches() || !shouldValidateEmailAddress());

        final boolean checked = privacyPolicyCheckboxEnabled();
        if (!validEmailAddress || (checked && !tos.isChecked())) {
            result = false;
        }

        return result;
    }

    @Override
    protected void handleAuthSuccess(GlobalUser globalUser) {
        // The user is saved before the user name is read back from StateManager, so mUsername
        // holds the stored value.
        authenticationHandler.saveGlobalUser(globalUser);
        mUsername = StateManager.getUsername(this);

        LoginFlowMetricsTracker loginFlow = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this);
        loginFlow.setEnterEmailActivityCalled(true);
        loginFlow.save(this, loginFlow);

        // Recorded with authSuccess true, which marks EventRegType as "open" on an initial login.
        trackLoginSuccessMetric(true);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void handleAuthError(ResponseException exception) {
        // Code 1404 still finishes with RESULT_OK. First it keeps the typed email in StateManager
        // and records a success metric with authSuccess false.
        if(exception.getErrorCode() == 1404) {
            trackLoginSuccessMetric(false);

            StateManager.keepUsername(this, getEmail());
            setResult(RESULT_OK);
            finish();
        } else if(exception.getErrorCode() == 1405) {
            showNoAccessAlert();
        } else if (exception.getErrorCode() == 1405) {
            trackLoginError();
            showNoAccessAlert();
        } else if(exception.getErrorCode() == 1406) {
            // Code 1406 shows the unknown-error message and clears the application's logged-out
            // flag by passing false.
            showAlert(R.string.unknown_error_message);
            WelreTorApplication.getInstance().setLoggedOut(false);
        } else {
            // Any other code gets the generic alert.
            showGenericAlert();
        }
    }

    private void trackLoginError() {
        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin();
        // Hashes the field's text as typed, upper-cased, for the emailNotFound checkpoint.
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .addMetadata("InitialLogin", isInitialLogin)
                .addMetadata("EmailAddress", Utils.md5(emailAddress.getText().toString().toUpperCase()))
                .addMetadata("Reason", "emailNotFound")
                .setIdentifier("enterEmailLoginError")
                .track();
    }

    private void trackEnterEmailActivityMetric() {
        // Runs on every onResume, so the flow flag is saved and both metrics are sent again each
        // time the screen returns.
        LoginFlowMetricsTracker loginFlowTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this);
        loginFlowTracker.setEnterEmailActivityCalled(true);
        LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(this, loginFlowTracker);

        // Reads the tracker again after saving it, to get the initial-login flag.
        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin();
        MetricBuilder.create()
                .setMetricType("view")
                .addMetadata("InitialLogin", isInitialLogin)
                .addMetadata("TOSOption", privacyPolicyCheckboxEnabled())
                .setIdentifier("enterEmail")
                .track();

        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("loginFlowStart")
                .addMetadata("InitialLogin", isInitialLogin)
                .addMetadata("InitialView", "enterEmail")
                .track();
    }

    /**
     * Sent with true from handleAuthSuccess and with false from the 1404 branch.
     */
    private void trackLoginSuccessMetric(boolean authSuccess) {
        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin();
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("enterEmailLoginSuccess")
                .addMetadata("InitialLogin", isInitialLogin)
                .addMetadata("EmailAddress", Utils.md5(getEmail()));

        // EventRegType is added only for an initial login: "open" on success, "closed" otherwise.
        if (isInitialLogin) {
            metricBuilder.addMetadata("EventRegType", authSuccess ? "open" : "closed");
        }

        metricBuilder.track();
    }
}
