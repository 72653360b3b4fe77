/*
 * Single sign-on screen whose button launches WebOAuthActivity for a result, passing MODE 3 or 5
 * taken from a boolean resource. A mode-3 result carries the user data directly: the email and a
 * GlobalUser built from the extras are stored, and the screen finishes with RESULT_OK. Any other
 * mode returns an auth code, which goes to authenticationHandler; the outcome comes back through
 * handleAuthSuccess or handleAuthError, and both finish the screen. onCreate also makes sure an
 * install id is stored, and metrics are sent on resume, at flow start and on web-login success.
 */
package me.welretor.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Date;
import java.util.UUID;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class SSOLoginActivity extends SignInBaseActivity {
    /**
     * Request code for the WebOAuthActivity launch, checked in onActivityResult.
     */
    private static final int SSO_ACTIVITY = 0;
    private Context mContext;
    private String mInstallId;
    @InjectView(R.id.welcome_label)
    protected TextView welcomeLabel;
    /**
     * Refreshed from the login-flow tracker on each resume.
     */
    private boolean mInitialLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation must come before ButterKnife.inject so welcome_label and the base views exist.
        getLayoutInflater().inflate(R.layout.signin_sso, (ViewGroup) findViewById(R.id.contentSection), true);
        mContext = this;
        ButterKnife.inject(this);
        // SetupUI is this class's own private method. It is not an override, and it calls the
        // inherited setupUI first.
        SetupUI();
        // The install id is created once. If none is stored, a random UUID is saved, and later
        // launches reuse it.
        if (StringUtils.isEmpty(StateManager.getInstallId(this))) {
            mInstallId = UUID.randomUUID().toString();
            StateManager.keepInstallId(this, mInstallId);
        } else {
            mInstallId = StateManager.getInstallId(this);
        }
    }

    @Override
    @NonNull
    protected String getEmail() {
        return null;
    }

    @Override
    protected void setUIState() {
        // Submit is always enabled; no input is validated on this screen.
        enableSubmit(true);
    }

    @Override
    protected boolean isContinueEnabled() {
        return true;
    }

    @Override
    protected void handleAuthSuccess(GlobalUser globalUser) {
        // The returned user's name is stored as the username, alongside the user itself, before
        // reporting RESULT_OK.
        String username = globalUser.getUserName();
        StateManager.keepUsername(this, username);
        StateManager.setGlobalUser(this, globalUser);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void handleAuthError(ResponseException e) {
        DDLog.e(e.getMessage(), e);
        Toast.makeText(this, getString(R.string.authentication_failed_sso), Toast.LENGTH_SHORT).show();
        // The caller gets RESULT_OK here just as on success; only the toast tells the user sign-in
        // failed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext())
                                               .getInitialLogin();
        trackEnterEmailActivityMetric();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this screen's own request with RESULT_OK is handled. A cancelled login falls
        // through to super and leaves the screen open.
        if (requestCode == SSO_ACTIVITY && resultCode == RESULT_OK) {
            // Falls back to 3 when MODE is absent. For example, a launch with mode 5 whose result
            // echoes 5 takes the else branch and exchanges IS_AUTH_CODE using the configured
            // redirect URI.
            int mode = data.getIntExtra("MODE", 3);
            if (mode == 3) {
                storeEmail(data);
                storeGlobalUser(data);
                trackSSOSuccessMetric();
                setResult(RESULT_OK);
                finish();
            } else {
                String isAuthCode = data.getStringExtra("IS_AUTH_CODE");
                authenticationHandler.authenticateCode(isAuthCode,
                        getResources().getString(R.string.sso_url_IS_redirect_uri));
            }
        }
        // Called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void SetupUI() {
        super.setupUI();
        // The welcome text is formatted with the app's own label resource.
        String welcomeText = getString(R.string.sso_welcome_text, getString(getApplicationInfo()
                .labelRes));
        welcomeLabel.setText(welcomeText);
        setMargin(signinPrivacyPolicy);
        setMargin(contactSupport);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackSSOLoadingMetric();
                launchSSOLoginActivity();
            }
        });
        String welcomeString = getString(R.string.sso_signin_welcome);
        // A non-blank sso_signin_welcome string is used as-is. Otherwise the default button text
        // is shown without forced capitals.
        if (StringUtils.isNotBlank(welcomeString)) {
            submitButton.setText(welcomeString);
        } else {
            submitButton.setAllCaps(false);
            submitButton.setText(R.string.sso_button_text);
        }
        // Enables submit once the button is configured.
        setUIState();
    }

    @Override
    protected void setMargin(TextView view) {
        // Moves the view from below its sibling to the bottom of the parent, with 24dp margins on
        // all sides.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                .getLayoutParams();
        // removeRule exists only from API 17. On older versions, adding BELOW with anchor 0 clears
        // that rule instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(RelativeLayout.BELOW);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, 0);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Converts 24dp to pixels so the margin scales with screen density.
        int margin = UIUtils.convertDPtoPX(24, this);
        layoutParams.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(layoutParams);
    }

    private void launchSSOLoginActivity() {
        // A true identity_service_authentication resource selects mode 5; otherwise mode 3 is
        // sent.
        boolean isIdentityService = getResources().getBoolean(R.bool.identity_service_authentication);
        int mode = 3;
        if(isIdentityService) {
            mode = 5;
        }

        Intent ssoLogin = new Intent(this, WebOAuthActivity.class);
        ssoLogin.putExtra("MODE", mode);
        startActivityForResult(ssoLogin, SSO_ACTIVITY);
    }

    private void storeEmail(Intent data) {
        String email = data.getStringExtra("USER_EMAIL");
        // An empty or missing email leaves the stored username unchanged.
        if (!StringUtils.isEmpty(email)) {
            keepUserEmail(email);
        }
    }

    private GlobalUser storeGlobalUser(Intent data){
        // getStringExtra returns null for any missing extra, so absent fields stay null. The
        // updated time is set to now.
        GlobalUser globalUser = new GlobalUser();
        globalUser.setId(data.getStringExtra("GLOBAL_USER_ID"));
        globalUser.setEmailAddress(data.getStringExtra("USER_EMAIL"));
        globalUser.setPasswordToken(data.getStringExtra("TOKEN"));
        globalUser.setUpdated(new Date());
        StateManager.setGlobalUser(this, globalUser);
        return globalUser;
    }

    protected void keepUserEmail(String email) {
        StateManager.keepUsername(this, email);
    }

    private void trackSSOLoadingMetric() {
        boolean initialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext).getInitialLogin();
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("loginFlowStart")
                .addMetadata("InitialLogin", initialLogin)
                .addMetadata("InitialView",
                        "web").track();
    }

    private void trackSSOSuccessMetric() {
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(
                mContext);
        // The success flag is saved to the tracker before the initial-login value is read for the
        // metric.
        loginFlowMetricsTracker.setSSOLoginSuccess(true);
        LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(mContext, loginFlowMetricsTracker);
        boolean initialLogin = loginFlowMetricsTracker.getInitialLogin();
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("webLoginSuccess")
                .addMetadata("InitialLogin", initialLogin)
                .track();
    }

    private void trackEnterEmailActivityMetric() {
        MetricBuilder.create()
                .setMetricType("view")
                .addMetadata("TOSOption", true)
                .setIdentifier("enterEmail")
                .track();

        Context context = getApplicationContext();
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(
                context);
        // The flag is persisted so later steps of the login flow can see that this screen was
        // shown.
        loginFlowMetricsTracker.setEnterEmailActivityCalled(true);
        LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(context, loginFlowMetricsTracker);

        boolean enterEmailCalled = loginFlowMetricsTracker.getEnterEmailActivityCalled();
        boolean initialLogin = loginFlowMetricsTracker.getInitialLogin();

        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier(enterEmailCalled ?
                        "enterEmailLoginSuccess" :
                        "accountPickerLoginSuccess")
                .addMetadata("InitialLogin", initialLogin)
                .addMetadata("EmailAddress", Utils.md5(mUsername));
        // EventRegType "closed" is added only on an initial login.
        if (initialLogin) {
            metricBuilder.addMetadata("EventRegType",
                    "closed");
        }
        metricBuilder.track();
    }
}
