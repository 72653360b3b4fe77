/*
 * Shared base for the sign-in screens, covering the layout, authentication callbacks, connectivity
 * tracking, alerts, support email and the keyboard-driven logo toggle. onCreate inflates
 * signin_layout and creates the onboarding state, the metric session handler and an authentication
 * handler whose callbacks forward to abstract hooks. It also registers a connectivity receiver
 * that feeds onReceive. Subclasses supply the email, the continue rule and result handling. The
 * onboarding state chooses which alert text and which metric "View" value apply. setupUI,
 * startKeyboardListener and the alert methods dereference the bound view fields, so those fields
 * must be set before any of them runs.
 */
package me.welretor.ui.onboarding;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;
import me.welretor.ui.channels.NetworkStateReceiver;
import me.welretor.ui.util.KeyboardVisibilityHandler;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public abstract class SignInBaseActivity extends AppCompatActivity implements NetworkStateReceiver.NetworkChangeEventListener {

    protected AuthenticationHandler authenticationHandler;
    @InjectView(R.id.contact_support)
    protected TextView contactSupport;

    @InjectView(R.id.error_message)
    protected TextView errorMessage;

    @InjectView(R.id.event_logo)
    protected View eventLogo;

    private KeyboardVisibilityHandler keyboardVisibilityHandler;

    /**
     * Written only by onReceive, so it stays false until the receiver first reports.
     */
    protected boolean mIsConnected;

    protected MetricSessionHandler mMetricSessionHandler;

    private BroadcastReceiver mNetworkStateReceiver;

    /**
     * Set to true by showAlert and to false by hideAlert. It mirrors whether errorMessage was last
     * shown.
     */
    protected boolean mShowingAlert = false;

    protected String mUsername;

    @InjectView(R.id.signin_privacy_policy)
    protected TextView signinPrivacyPolicy;

    protected OnboardingState state;
    @InjectView(R.id.submit_button)
    protected Button submitButton;

    @InjectView(R.id.top_container)
    protected ViewGroup topContainer;

    protected abstract void setUIState();
    protected abstract boolean isContinueEnabled();
    protected abstract void handleAuthSuccess(GlobalUser globalUser);
    protected abstract void handleAuthError(ResponseException exception);
    @NonNull
    protected abstract String getEmail();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_layout);
        state = new OnboardingState(this);

        // The stored username is loaded only when the field is still null, so a value set before
        // onCreate is kept.
        if(mUsername == null) {
            mUsername = StateManager.getUsername(this);
        }
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);

        authenticationHandler = new AuthenticationHandler(this);
        // The listener is a second AuthenticationHandler whose overrides forward to the abstract
        // hooks. The error path passes on only the exception, not the email.
        authenticationHandler.setListener(new AuthenticationHandler(this) {
            @Override
            public void onAuthenticationSuccess(GlobalUser globalUser) {
                handleAuthSuccess(globalUser);
            }

            @Override
            public void onAuthenticationError(String email, ResponseException exception) {
                handleAuthError(exception);
            }
        });

        // Registered here for CONNECTIVITY_ACTION and unregistered in onDestroy. The two calls
        // must stay paired, or the receiver outlives the activity.
        mNetworkStateReceiver = new NetworkStateReceiver(this);
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(boolean isConnected) {
        this.mIsConnected = isConnected;
    }

    protected void startKeyboardListener() {
        keyboardVisibilityHandler = new KeyboardVisibilityHandler(getWindow(),
                new KeyboardVisibilityHandler.KeyboardVisibleListener() {
                    @Override
                    public void onKeyboardShown(int keyboardHeight,int viewHeight,int fullScreenHeight) {
                        // Works out the on-screen bottom edge of the submit button. If the visible
                        // rect comes back with bottom 0, the window's visible display frame is
                        // used instead. A rect whose top is 0 is shifted down by the offset's y.
                        // Example: top 0, bottom 48, offset y 600 gives 648. With viewHeight 620,
                        // the logo is hidden to free space.
                        Rect submitBotTopVisibleRect = new Rect();
                        Point frameOffsetPointSubmit = new Point();
                        int submitBottomY;
                        submitButton.getGlobalVisibleRect(submitBotTopVisibleRect,frameOffsetPointSubmit);
                        if(submitBotTopVisibleRect.bottom == 0){
                            submitButton.getWindowVisibleDisplayFrame(submitBotTopVisibleRect);
                        }
                        submitBottomY = submitBotTopVisibleRect.bottom;
                        if(submitBotTopVisibleRect.top == 0){
                            submitBottomY = submitBotTopVisibleRect.bottom + frameOffsetPointSubmit.y;
                        }
                        if(submitBottomY >= viewHeight){
                            eventLogo.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onKeyboardHidden(int keyboardHeight,int viewHeight,int fullScreenHeight) {
                        // Mirror of the shown case, using the privacy policy view with no
                        // display-frame fallback. The logo comes back only when that view's bottom
                        // lies strictly above viewHeight.
                        Rect policyRect = new Rect();
                        Point frameOffsetPointPolicy = new Point();
                        int privacyBottomY;
                        signinPrivacyPolicy.getGlobalVisibleRect(policyRect,frameOffsetPointPolicy);
                        privacyBottomY = policyRect.bottom;
                        if(policyRect.top == 0){
                            privacyBottomY = policyRect.bottom + frameOffsetPointPolicy.y;
                        }
                        if(privacyBottomY< viewHeight) {
                            eventLogo.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    protected void stopKeyboardListener() {
        // The handler exists only after startKeyboardListener, and onDestroy calls this
        // unconditionally.
        if (keyboardVisibilityHandler != null) {
            keyboardVisibilityHandler.removeListener();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The metric session is told about going to the background only when
        // Utils.isApplicationBroughtToBackground reports true, not on every stop.
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    public void onDestroy() {
        // The keyboard listener is removed before super.onDestroy. The receiver is unregistered
        // afterwards, and the null check covers an onCreate that failed before registering it.
        stopKeyboardListener();
        super.onDestroy();
        if (mNetworkStateReceiver != null) {
            unregisterReceiver(mNetworkStateReceiver);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    protected void setupUI() {
        // Wires the privacy policy and support links. Each click records a metric first, then
        // opens the page or the email client.
        submitButton.setAllCaps(false);

        signinPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackPrivacyPolicyClick();
                startActivity(WebViewActivity.createIntent(SignInBaseActivity.this, getResources().getString(R.string.privacy_policy_url)));
            }
        });

        contactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackSendSupportEmail();
                sendSupportEmail(getEmail());
            }
        });
    }

    protected void trackPrivacyPolicyClick() {
        Context applicationContext = getApplicationContext();
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(applicationContext);
        boolean isInitialLogin = loginFlowMetricsTracker.getInitialLogin();
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("privacyPolicy")
                .addMetadata("InitialLogin", isInitialLogin);

        // Only STARTING and ENTER_PASSWORD send the event, with "View" set to enterEmail or
        // enterPassword. In any other state the builder is filled but track is never called.
        switch (state.getOnboardingState()) {
            case STARTING:
                metricBuilder.addMetadata("View", "enterEmail")
                        .track();
                return;
            case ENTER_PASSWORD:
                metricBuilder.addMetadata("View", "enterPassword")
                        .track();
                return;

        }
    }

    protected boolean privacyPolicyCheckboxEnabled() {
        return getResources().getBoolean(R.bool.privacy_policy_checkbox_enabled);
    }

    /**
     * The button background must be a GradientDrawable, or the cast throws. Its fill is switched
     * between the normal and dimmed sign-in colors alongside the enabled flag.
     */
    protected void enableSubmit(boolean enable) {
        submitButton.setEnabled(enable);

        GradientDrawable backgroundDrawable = (GradientDrawable) submitButton.getBackground();

        if (enable) {
            backgroundDrawable.setColor(getResources().getColor(R.color.signin_button));
        } else {
            backgroundDrawable.setColor(getResources().getColor(R.color.signin_dimmed_button));
        }
    }

    protected void toggleSubmitButton() {
        // The subclass's isContinueEnabled alone decides both the enabled flag and the color.
        enableSubmit(isContinueEnabled());
    }

    protected TransitionDrawable getAlertTransitionDrawable() {
        // Two layers, transparent then the alert background color, so startTransition on the
        // result fades the alert color in.
        ColorDrawable[] color = { new ColorDrawable(getResources().getColor(android.R.color.transparent)), new ColorDrawable(getResources().getColor(R.color.v3_alert_background_color)) };
        TransitionDrawable td = new TransitionDrawable(color);
        return td;
    }

    protected void sendSupportEmail(String email) {
        Resources resources = getResources();

        // A null or empty email selects the template without an address, which instead carries the
        // package name. Otherwise the email is inserted next to the app name, device info and
        // version name.
        if (StringUtils.isEmpty(email)) {
            sendSupportEmailFromTemplate(resources.getString(R.string.unable_to_login_template, resources.getString(R.string.app_name), UIUtils.getDeviceInfo(), UIUtils.getVersionName(this), getPackageName()));
        } else {
            sendSupportEmailFromTemplate(resources.getString(R.string.unable_to_login_email_template, resources.getString(R.string.app_name), email, UIUtils.getDeviceInfo(), UIUtils.getVersionName(this)));
        }
    }

    private void sendSupportEmailFromTemplate(String emailText) {
        Resources resources = getResources();
        Intent intent = UIUtils.newEmailIntent(resources.getString(R.string.support_email_address),
                                resources.getString(R.string.app_name) + ": " + resources.getString(R.string.unable_to_login), emailText, null);
        // With no app able to handle the email intent, the ActivityNotFoundException is logged and
        // a short toast is shown instead of crashing.
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void showGenericAlert() {
        showAlert(R.string.generic_error_message);
    }

    protected void showConnectionNotAvailableAlert() {
        showAlert(R.string.no_network_connection_found_);
    }

    protected void showNoAccessAlert() {
        // The message names a username or an email depending on Utils.isUsingUserName.
        if (Utils.isUsingUserName(this)) {
            showAlert(R.string.username_does_not_have_access);
        } else {
            showAlert(R.string.email_does_not_have_access);
        }
    }

    protected void showIncorrectPasswordAlert() {
        showAlert(R.string.incorrect_password);
    }

    protected void showISAuthenticateError(int errorCode) {
        // Code 2500 depends on the onboarding state: STARTING shows invalid_email, while
        // ENTER_PASSWORD and REQUEST_AUTOMATIC_LOGIN_EMAIL show invalid_password. Any other state
        // shows nothing for 2500. 2501 shows expired_identity, 2502 shows locked_identity, and
        // every other code shows the generic message. Example: 2500 while ENTER_PASSWORD shows
        // invalid_password.
        switch (errorCode) {
            case 2500:
                switch(state.getOnboardingState())   {
                    case STARTING:
                        showAlert(R.string.invalid_email);
                        break;
                    case ENTER_PASSWORD:
                        showAlert(R.string.invalid_password);
                        break;
                    case REQUEST_AUTOMATIC_LOGIN_EMAIL:
                        showAlert(R.string.invalid_password);
                        break;
                }
                break;
            case 2501:
                showAlert(R.string.expired_identity);
                break;
            case 2502:
                showAlert(R.string.locked_identity);
                break;
            default:
                showAlert(R.string.generic_error_message);
                break;
        }
    }

    protected void showAlert(int alertMessage) {
        mShowingAlert = true;

        // The fade-in starts before the text and visibility change, so the new message appears as
        // part of the animation.
        errorMessage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        errorMessage.setText(alertMessage);
        errorMessage.setVisibility(View.VISIBLE);
    }

    protected void hideAlert() {
        mShowingAlert = false;

        errorMessage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        // INVISIBLE rather than GONE keeps the message's space in the layout, so neighbouring
        // views do not shift when the alert hides.
        errorMessage.setVisibility(View.INVISIBLE);
    }

    protected void setMargin(TextView textView) {
        // The view's layout params must be RelativeLayout.LayoutParams, or the cast throws.
        RelativeLayout.LayoutParams paramsNoMargins = (RelativeLayout.LayoutParams) textView.getLayoutParams();

        // Passing 0 as the anchor for BELOW clears that rule, freeing the view to align to the
        // parent's bottom. It then gets a 24dp margin on every side.
        paramsNoMargins.addRule(RelativeLayout.BELOW, 0);
        paramsNoMargins.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = UIUtils.convertDPtoPX(24, this);
        paramsNoMargins.setMargins(margin, margin, margin, margin);
        textView.setLayoutParams(paramsNoMargins);
    }

    protected void trackSendSupportEmail() {
        Context applicationContext = getApplicationContext();
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(applicationContext);
        boolean isInitialLogin = loginFlowMetricsTracker.getInitialLogin();
        // Same pattern as trackPrivacyPolicyClick, with identifier emailSupport. It tracks only in
        // STARTING and ENTER_PASSWORD.
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .addMetadata("InitialLogin", isInitialLogin)
                .setIdentifier("emailSupport");

        switch (state.getOnboardingState()) {
            case STARTING:
                metricBuilder.addMetadata("View", "enterEmail")
                        .track();
                return;
            case ENTER_PASSWORD:
                metricBuilder.addMetadata("View", "enterPassword")
                        .track();
                return;

        }
    }

}
