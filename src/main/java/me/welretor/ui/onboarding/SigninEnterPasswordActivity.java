/*
 * Second sign-in step. It takes a password for the user name held in the base class's mUsername
 * and sends both to the authentication handler. onCreate adds the layout to the base content
 * section, binds the views and caches the initial-login flag for metrics before setupUI runs.
 * Submit is enabled only while the password is non-empty. The button and the Done key both check
 * the connection before authenticating. A visibility toggle swaps the field's transformation
 * method. The reset link opens a configured web page, or else a dialog that calls the handler's
 * resetPassword.
 */
package me.welretor.ui.onboarding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Locale;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class SigninEnterPasswordActivity extends SignInBaseActivity {

    @InjectView(R.id.password)
    protected EditText password;

    @InjectView(R.id.reset_password)
    protected TextView resetPassword;

    @InjectView(R.id.password_visibility)
    protected ImageView password_visibility;

    /**
     * Holds the field's transformation method from the layout, so hiding the password can restore
     * it after setupUI has cleared it.
     */
    private TransformationMethod transformationMethod;
    /**
     * Starts true because setupUI removes the transformation, so the password is shown at first.
     */
    private boolean passwordTextVisible = true;

    private boolean misTextEnterActionTracked = false;

    /**
     * Read once in onCreate. Some metrics here read the tracker again instead of using this cache.
     */
    private boolean mInitialLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.signin_password, (ViewGroup) findViewById(R.id.contentSection), true);
        ButterKnife.inject(this);

        // Must come before setupUI, whose listeners send this value with their metrics.
        mInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext()).getInitialLogin();

        setupUI();
    }

    @Override
    public void onBackPressed() {
        // Except in the REQUEST_AUTOMATIC_LOGIN_EMAIL state, backing out clears the stored user
        // and event data before cancelling.
        if(state.getOnboardingState()!=OnboardingState.State.REQUEST_AUTOMATIC_LOGIN_EMAIL) {
            state.clearUserAndEvent(false);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void handleAuthSuccess(GlobalUser globalUser) {
        authenticationHandler.saveGlobalUser(globalUser);
        LoginFlowMetricsTracker loginFlow = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this);
        loginFlow.setEnterPasswordActivityCalled(true);
        loginFlow.save(this, loginFlow);

        // The submit metric is sent on success here, and also on every editor action.
        trackSubmitButton();

        // Hides the keyboard before finish, so it does not stay open over the calling screen.
        UIUtils.hideKeyboard(this);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void handleAuthError(ResponseException exception) {
        UIUtils.hideKeyboard(this);

        // With the identity service, every error code goes to showISAuthenticateError. Otherwise
        // only 1401 gets the incorrect-password alert.
        if (authenticationHandler.isIdentityService()) {
            showISAuthenticateError(exception.getErrorCode());
        } else if(exception.getErrorCode() == 1401) {
            showIncorrectPasswordAlert();
        } else {
            showGenericAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackEnterPasswordActivityMetric();
    }

    @Override
    protected void setupUI() {
        super.setupUI();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mIsConnected) {
                    showConnectionNotAvailableAlert();
                } else {
                    // The password is sent as typed, untrimmed, together with the user name from
                    // the earlier step.
                    authenticationHandler.authenticate(mUsername, password.getText().toString());
                }
            }
        });

        password.getBackground().setColorFilter(getResources().getColor(R.color.signin_light_grey_text), PorterDuff.Mode.SRC_IN);

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (!misTextEnterActionTracked) {
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("enterPasswordTextField")
                            .addMetadata("InitialLogin", mInitialLogin)
                            .addMetadata("View", "enterPassword")
                            .track();
                    misTextEnterActionTracked = true;
                }

                if (submitButton!=null) {
                    // Same rule as isContinueEnabled: any non-empty text, spaces included, enables
                    // submit.
                    enableSubmit(charSequence.length() > 0);
                }

                // Hides the alert once the field has text. Clearing it to empty leaves the alert
                // showing.
                if (charSequence.length() > 0 && mShowingAlert) {
                    hideAlert();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Runs for every editor action, before the Done check.
                trackSubmitButton();

                // Done submits only under the same rules as the submit button: a non-empty
                // password and a connection.
                if (actionId == EditorInfo.IME_ACTION_DONE && isContinueEnabled()) {
                    if(!mIsConnected) {
                        showConnectionNotAvailableAlert();
                    } else {
                        String passwordString = password.getText().toString();
                        authenticationHandler.authenticate(mUsername, passwordString);
                    }
                }
                // Returning false lets TextView's own editor-action handling run too.
                return false;
            }
        });

        // Captured before being cleared, so the toggle can hide the password again later.
        transformationMethod = password.getTransformationMethod();
        password.setTransformationMethod(null);

        password_visibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the state first. Each branch then moves the cursor to the end of the text
                // after changing the transformation.
                passwordTextVisible = !passwordTextVisible;
                if (passwordTextVisible) {
                    password_visibility.setImageResource(R.drawable.defaultshown);
                    password.setTransformationMethod(null);
                    password.setSelection(password.getText().length());
                } else {
                    password_visibility.setImageResource(R.drawable.hidden);
                    password.setTransformationMethod(transformationMethod);
                    password.setSelection(password.getText().length());
                }
                // Sent after the flip, so ToggledTo reports the new state.
                trackShowPasswordOptions();
            }
        });

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mIsConnected) {
                    showConnectionNotAvailableAlert();
                } else {
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("resetPasswordButton")
                            .addMetadata("InitialLogin", mInitialLogin)
                            .addMetadata("View", "enterPassword")
                            .track();
                    String ssoUrl = getString(R.string.sso_reset_password_url);
                    // A blank or empty URL resource falls back to the confirmation dialog.
                    if (StringUtils.isNotBlank(ssoUrl)) {
                        Intent intent = WebViewActivity.createIntent(SigninEnterPasswordActivity.this, ssoUrl);
                        startActivity(intent);
                    } else {
                        showResetPasswordAlert();
                    }
                }
            }
        });

        setUIState();
        startKeyboardListener();
    }

    @NonNull
    protected String getEmail() {
        // There is no email field on this screen, so the user name from the earlier step serves as
        // the email.
        return mUsername;
    }

    @Override
    protected void setUIState() {
        hideAlert();
        password.requestFocus();
        // Submit stays disabled until the first character is typed.
        enableSubmit(false);
    }

    @Override
    protected boolean isContinueEnabled() {
        // Not trimmed, so a password of only spaces counts as present.
        return password.getText().toString().length() > 0;
    }

    private void showResetPasswordAlert() {
        // The title shows the target address through getEmail. The connection is checked again
        // when the button is tapped, not when the dialog opens.
        AlertDialog.Builder forgotPasswordAlert = new AlertDialog.Builder(this)
            .setTitle(String.format(Locale.getDefault(), getString(R.string.reset_password_for_email), getEmail()))
            .setPositiveButton(R.string.login_reset_password, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(!mIsConnected) {
                        showConnectionNotAvailableAlert();
                    } else {
                        trackSubmitResetPasswordButton();
                        authenticationHandler.resetPassword(getEmail());
                    }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trackResetCancelButton();
                }
            });

        forgotPasswordAlert.show();
    }

    private void trackSubmitResetPasswordButton() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("submitResetPasswordButton")
                .addMetadata("View", "enterPassword")
                .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
                .track();
    }

    private void trackResetCancelButton() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("cancelResetPasswordButton")
                .addMetadata("View", "enterPassword")
                .addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin())
                .track();
    }

    /**
     * Runs on every onResume, saving the flow flag and sending the view metric each time.
     */
    private void trackEnterPasswordActivityMetric() {
        Context context = getApplicationContext();
        LoginFlowMetricsTracker loginFlow = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(context);
        loginFlow.setEnterPasswordActivityCalled(true);
        LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(context, loginFlow);

        boolean isInitialLogin = loginFlow.getInitialLogin();
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("enterPassword")
                .addMetadata("InitialLogin", isInitialLogin)
                .track();
    }

    /**
     * Called both on success and on every editor action.
     */
    private void trackSubmitButton() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("submitPasswordButton")
                .addMetadata("View", "enterPassword")
                .addMetadata("InitialLogin", mInitialLogin)
                .addMetadata("Type", "keyboard")
                .track();
    }

    private void trackShowPasswordOptions() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("showPasswordOptionButton")
                .addMetadata("InitialLogin", mInitialLogin)
                .addMetadata("ToggledTo", passwordTextVisible ? "on" : "off")
                .track();
    }
}
