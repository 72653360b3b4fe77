/*
 * Drives onboarding as a loop: it asks OnboardingState which step the stored login data calls for,
 * starts that step's activity for a result, and asks again when the step returns OK. Cancelling a
 * step leaves onboarding, jumps to the event picker or re-evaluates, depending on which step was
 * cancelled. An automatic login code from the launching intent is kept both here and in
 * OnboardingState, used once for a magic-link authentication, then cleared. Reaching the main
 * state records login-flow metrics, opens the main screen and finishes this activity.
 */
package me.welretor.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import me.welretor.EventConfigManager;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.onboarding.IdentityAuthenticator;
import me.welretor.ui.linkedinprofileimporter.CreateProfileActivity;
import me.welretor.ui.linkedinprofileimporter.LinkedInProfileActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The hub for the onboarding flow. Every onboarding step is launched from this one activity.
 */
public class OnboardingFlowActivity extends AppCompatActivity implements IdentityAuthenticator.AuthenticatorListener {
	public static final String AUTOMATIC_LOGIN_CODE = "automaticLoginCode";
	/**
	 * Request codes passed to startActivityForResult. onActivityResult treats only the email, SSO
	 * and profile codes specially on cancel; a cancel with any other code simply re-evaluates the
	 * state.
	 */
	private static final int CHOOSE_EVENT_ACTIVITY = 3;
	private static final int AUTOMATIC_LOGIN_REQUEST_ACTIVITY = 7;
	public static final int ENTER_PASSWORD_ACTIVITY = 2;
	public static final int ENTER_EMAIL_ACTIVITY = 1;
	private static final int CONFIG_DOWNLOAD_ACTIVITY = 5;
	public static final int PROFILE_FILLER_ACTIVITY = 4;
	public static final int ENTER_SSO_LOGIN_ACTIVITY = 6;
	private OnboardingState state;

	private String mAutomaticLoginCode;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing hub.
	 * DataManager.onError uses this to restart onboarding.
	 */
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, OnboardingFlowActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	public static Intent createIntent(Context context, @NonNull String automaticLoginCode) {
		Intent i = new Intent(context, OnboardingFlowActivity.class);
		i.putExtra(AUTOMATIC_LOGIN_CODE, automaticLoginCode);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public void onAuthenticationSuccess(GlobalUser globalUser) {
		String userName = globalUser.getUserName();
		StateManager.keepUsername(this, userName);
		StateManager.setGlobalUser(this, globalUser);
		StateManager.setAutomaticLoginIdentifier(this, null);
		launchNextActivity();
	}

	@Override
	public void onAuthenticationError(String email, ResponseException exception) {
		DDLog.e(exception.getMessage(), exception);
		Toast.makeText(this, getString(R.string.magic_link_error), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// state must exist before setAutomaticLoginCode, which writes the code into it.
		state = new OnboardingState(this);

		// The extra is null when the hub was started without a code, which leaves no code pending.
		setAutomaticLoginCode(getIntent().getStringExtra(AUTOMATIC_LOGIN_CODE));
		launchNextActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			launchNextActivity();
		} else if (resultCode == RESULT_CANCELED) {
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			// Cancelling the first step, email entry or SSO login, leaves onboarding entirely.
			if (requestCode == ENTER_EMAIL_ACTIVITY || (requestCode == ENTER_SSO_LOGIN_ACTIVITY
					&& state.getOnboardingState() == OnboardingState.State.SSO_LOGIN)) {
				finish();
			} else if (requestCode == PROFILE_FILLER_ACTIVITY) {
				startEventChooserActivity();
			} else {
				launchNextActivity();
			}
		}
	}

	/**
	 * getOnboardingState recomputes the state from stored data on each call, so this dispatch
	 * always reflects what earlier steps saved. Every State value has a case.
	 */
	private void launchNextActivity() {
		OnboardingState.State onboardingState = state.getOnboardingState();
		switch (onboardingState) {

			case STARTING:
				startEnterEmailActivity();
				break;
			case ENTER_PASSWORD:
				startEnterPasswordActivity();
				break;
			case CHOOSE_EVENT:
				startEventChooserActivity();
				break;
			case CONFIG_DOWNLOAD:
				startConfigActivity();
				break;
			case FILL_PROFILE:
				startProfileActivity();
				break;
			case MAIN_ACTIVITY:
				startMainActivity();
				break;
			case REQUEST_AUTOMATIC_LOGIN_EMAIL:
				startRequestAutomaticLoginActivity();
				break;
			case AUTMATIC_LOGIN_AUTHENTICATION:
				startAutomaticLogin();
				break;
			case SSO_LOGIN:
				startSSOLoginActivity();
				break;
		}
	}

	private void startConfigActivity() {
		Intent i = new Intent(OnboardingFlowActivity.this, ConfigDownloadActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The selected event config is passed to the download screen under the "event" extra.
		i.putExtra("event", EventConfigManager.getInstance(this).getEventConfig());
		startActivityForResult(i, CONFIG_DOWNLOAD_ACTIVITY);
	}

	private void startProfileActivity() {
		Intent i;
		// Both profile screens report back under PROFILE_FILLER_ACTIVITY, so onActivityResult
		// handles them the same way.
		if (CloudConfigFileManager.isSettingEnabled(this, CloudConfigSetting.ENABLE_LINKEDIN_PROFILE_IMPORT, true)) {
			i = new Intent(OnboardingFlowActivity.this, LinkedInProfileActivity.class);
		} else {
			i = new Intent(OnboardingFlowActivity.this, CreateProfileActivity.class);
		}
		startActivityForResult(i, PROFILE_FILLER_ACTIVITY);
	}

	private void startEnterEmailActivity() {
		// Reaching email entry while a code is still held means the code could not be used, for
		// example because no username is stored. The code is dropped with an error toast so it is
		// not retried.
		if (StringUtils.isNotBlank(mAutomaticLoginCode)) {
			Toast.makeText(this, getString(R.string.magic_link_error), Toast.LENGTH_SHORT).show();
			setAutomaticLoginCode(null);
		}
		Intent i = new Intent(OnboardingFlowActivity.this, SigninEnterEmailActivity.class);
		startActivityForResult(i, ENTER_EMAIL_ACTIVITY);
	}

	private void startSSOLoginActivity() {
		Intent i = new Intent(OnboardingFlowActivity.this, SSOLoginActivity.class);
		startActivityForResult(i, ENTER_SSO_LOGIN_ACTIVITY);
	}

	private void startEnterPasswordActivity() {
		Intent i = new Intent(OnboardingFlowActivity.this, SigninEnterPasswordActivity.class);
		startActivityForResult(i, ENTER_PASSWORD_ACTIVITY);
	}

	private void startRequestAutomaticLoginActivity() {
		Intent i = new Intent(OnboardingFlowActivity.this, AutomaticLoginActivity.class);
		startActivityForResult(i, AUTOMATIC_LOGIN_REQUEST_ACTIVITY);
	}

	private void startEventChooserActivity() {
		Intent i = new Intent(OnboardingFlowActivity.this, SignInEventPickerActivity.class);
		startActivityForResult(i, CHOOSE_EVENT_ACTIVITY);
	}

	private void startAutomaticLogin() {
		// The result arrives through onAuthenticationSuccess or onAuthenticationError on this
		// activity.
		IdentityAuthenticator mIdentityAuthenticator = new IdentityAuthenticator(this, this);
		mIdentityAuthenticator.authenticateMagicLinkCode(mAutomaticLoginCode, StateManager.getAutomaticLoginIdentifier(this));

		// The code is cleared right after the request starts, so later evaluations do not return
		// to AUTMATIC_LOGIN_AUTHENTICATION.
		setAutomaticLoginCode(null);
	}

	/**
	 * Keeps this copy and the one in OnboardingState in step, since the state evaluation reads
	 * only its own copy.
	 */
	private void setAutomaticLoginCode(String code) {
		mAutomaticLoginCode = code;

		state.setAutomaticLoginCode(code);
	}

	private void startMainActivity() {
		LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this);
		// The login-flow tracker is updated and saved before leaving onboarding, and DataManager
		// later reads its InitialLogin flag for the event-selection metric.
		loginFlowMetricsTracker.setInitialLogin(false);
		loginFlowMetricsTracker.setEnterPasswordActivityCalled(true);
		loginFlowMetricsTracker.save(this, loginFlowMetricsTracker);

		Utils.startMainActivity(this);
		finish();
	}

}
