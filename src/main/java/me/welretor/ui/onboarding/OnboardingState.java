/*
 * Derives the current onboarding step from stored data: the global user, username, event user and
 * selected event config, plus a pending automatic login code and the SSO resource flag. The step
 * is recomputed on every getOnboardingState call rather than advanced, so changing the stored data
 * is what moves onboarding forward.
 */
package me.welretor.ui.onboarding;

import android.content.Context;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;
import me.welretor.util.ConfigAndAssetsDownloader;

import org.apache.commons.lang3.repacked.StringUtils;

public class OnboardingState {
	public enum State {
		STARTING,
		ENTER_PASSWORD,
		CHOOSE_EVENT,
		FILL_PROFILE,
		CONFIG_DOWNLOAD,
		SSO_LOGIN,
		MAIN_ACTIVITY,
		REQUEST_AUTOMATIC_LOGIN_EMAIL,
		AUTMATIC_LOGIN_AUTHENTICATION
	}

	protected Context context;

	/**
	 * Starts as STARTING and keeps the last computed value whenever an evaluation assigns nothing.
	 */
	protected State state = State.STARTING;
	private String mAutomaticLoginCode;

	public OnboardingState(Context context) {
		this.context = context;
	}

	public void setAutomaticLoginCode(String automaticLoginCode) {
		this.mAutomaticLoginCode = automaticLoginCode;
	}

	public boolean downloadConfigNeeded() {
		return ConfigAndAssetsDownloader.shouldDownloadConfig(context);
	}

	public State getOnboardingState() {
		updateOnboardingState();
		return state;
	}

	/**
	 * Wipes the stored login and event data that updateOnboardingState reads; the automatic login
	 * code held here is not cleared.
	 */
	public void clearUserAndEvent(boolean keepUsername) {
		StateManager.clearSharedPref(context, keepUsername);
		StateManager.clearGlobalUser(context);
		StateManager.setCurrentEvent(context, null);
		StateManager.setAutomaticLoginIdentifier(context, null);
	}
	
	private void updateOnboardingState() {
		User user = StateManager.getUser(context);
		GlobalUser globalUser = StateManager.getGlobalUser(context);
		String userName = StateManager.getUsername(context);
		Admin selectedEvent = EventConfigManager.getInstance(context).getEventConfig();
		if (globalUser == null && StringUtils.isBlank(userName)) {
			if(isSSOEnabled()) {
				this.state = State.SSO_LOGIN;
			}else {
				this.state = State.STARTING;
			}
		} else if (globalUser == null && !StringUtils.isBlank(userName)) {
			// A pending code takes priority over asking for a login email or a password.
			if (StringUtils.isNotBlank(mAutomaticLoginCode)) {
				this.state = State.AUTMATIC_LOGIN_AUTHENTICATION;
			} else if (Utils.isIdentityServiceEnabled(context) && Utils.isAutomaticLoginEnabled(context)) {
				this.state = State.REQUEST_AUTOMATIC_LOGIN_EMAIL;
			} else {
				this.state = State.ENTER_PASSWORD;
			}
		} else if (globalUser == null && user == null || !StringUtils.isBlank(selectedEvent.getId())) {
			if(downloadConfigNeeded()) {
				this.state = State.CONFIG_DOWNLOAD;
			} else if ((user != null && !user.isProfileSetup())) {
				this.state = State.FILL_PROFILE;
			} else if ((user != null && user.isProfileSetup()) && !StringUtils.isBlank(selectedEvent.getId())) {
				this.state = State.MAIN_ACTIVITY;
			}
		} else {
			this.state = State.CHOOSE_EVENT;
		}
	}

	private boolean isSSOEnabled() {
		return context.getResources().getBoolean(R.bool.sso_login_enabled);
	}

}
