/*
 * Backs the app's settings screen, built from the preferences XML resource. onCreate loads the
 * screen, reads the user, settings and cloud-config flags, binds each preference by key, attaches
 * listeners and then fills in checkbox state. Agenda and beacon toggles are saved through
 * StateManager and start or stop background services. Follower-notification and private-messaging
 * toggles are sent to ServerApi and rolled back if the request fails. Lifecycle callbacks report
 * screen views and foreground and background changes to the metric session.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.NotificationSettings;
import me.welretor.model.User;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.ui.onboarding.SignInEventPickerActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.SupportAppHelper;
import me.welretor.views.IconPreference;

public class DDPreferencesFragment extends PreferenceFragment {

	/**
	 * Request code passed to startActivityForResult when opening the event picker;
	 * onActivityResult matches it to decide whether to restart onboarding.
	 */
	private static final int EVENT_PICKER_ACTIVITY = 4;
	
    private CheckBoxPreference mNotificationReceivePref;
    private CheckBoxPreference mNotificationPushPref;
    private CheckBoxPreference mAgendaNotificationPref;
    private CheckBoxPreference mBeaconNotificationPref; 
    private CheckBoxPreference mPrivateMessagesPref;
    
    private Preference mSwitchEventPref;
    private Preference mPrivacyPolicyPref;
    private IconPreference mSupportPref;
    private Preference mAboutThisAppPref;
	private Preference mVersionPref;
	
    private User mUser;
    
    private PreferenceScreen mPreferenceScreen;
    private PreferenceCategory mPrivateMessagesCategory;
    
    /**
     * Both messaging flags stay false unless readConfig finds a bundled app. When both are false,
     * synchronizeUI removes the whole messaging category.
     */
    private boolean mPrivateMessagingEnabled;
    private boolean mDirectMessagingEnabled;
    private MetricSessionHandler mMetricSessionHandler;
    /**
     * Read once in onCreate and defaults to true when the setting is absent. It decides both
     * whether the agenda checkbox stays on screen and whether it gets a click listener.
     */
    private boolean mSessionNotificationsEnabled;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onResume and onStop call this handler.
        mMetricSessionHandler = MetricSessionHandler.getInstance(getActivity());
        addPreferencesFromResource(R.xml.preferences);
        
        mUser = StateManager.getUser(getActivity());
        mSessionNotificationsEnabled = CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED, true);
        
        // Each key must exist in R.xml.preferences with the matching preference type.
        // findPreference returns null for an unknown key, and the later calls on these fields
        // would then throw.
        mPreferenceScreen = (PreferenceScreen)findPreference("preference_screen");
        
        mNotificationReceivePref = (CheckBoxPreference)findPreference("receive_from_followers");
        mNotificationPushPref = (CheckBoxPreference)findPreference("push_to_followers");
        mAgendaNotificationPref = (CheckBoxPreference)findPreference("agenda_notifications");
        mBeaconNotificationPref = (CheckBoxPreference)findPreference("beacon_notifications");
        
        mPrivateMessagesPref = (CheckBoxPreference)findPreference("allow_private_messages");
        mPrivateMessagesCategory = (PreferenceCategory)findPreference("messaging_category");
        
        mSwitchEventPref = findPreference("switch_event");
        mPrivacyPolicyPref = findPreference("privacy_policy");
        mSupportPref = (IconPreference)findPreference("support");
        mAboutThisAppPref = findPreference("about_this_app");
        
        mVersionPref = findPreference("version");
        
    	mSupportPref.setPrefIcon(getResources().getDrawable(R.drawable.message));
    	mSupportPref.setTitle(R.string.support);
        
        // readConfig must run before synchronizeUI, since the messaging flags it sets decide
        // whether the messaging category is removed. Calling setChecked in synchronizeUI does not
        // fire the listeners attached here.
        readConfig();
        initClickListeners();
        synchronizeUI();

        // synchronizeUI has already set the agenda checkbox. When session notifications are off,
        // it is then taken out of its category, and initClickListeners left it without a listener.
        if(!mSessionNotificationsEnabled){
        	PreferenceCategory preference = (PreferenceCategory)findPreference("notifications_category");
        	preference.removePreference(mAgendaNotificationPref);
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from any screen opened here records another settings
		// view.
		mMetricSessionHandler.onAppReturnedToForeground();
		MetricBuilder.create().setMetricType("view").setIdentifier("settings").track();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The background event is sent only when this check is true. Otherwise stopping the
		// fragment leaves the metric session untouched.
		if (Utils.isApplicationBroughtToBackground()) {
			mMetricSessionHandler.onAppInBackGround();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	getActivity().finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK acts. If the picker is cancelled, the settings screen stays open, and the
    	// super call runs either way.
    	if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
				case EVENT_PICKER_ACTIVITY: //Event picked. Go back to Onboarding
					Intent onboardingIntent = new Intent(getActivity(), OnboardingFlowActivity.class);
					startActivity(onboardingIntent);
					getActivity().finish();
					break;		
			}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	private void readConfig() {
		// Outside a bundled app nothing is read, so both messaging flags keep their default false.
		if(isBundledApp()) {
			CloudConfigFileManager.getSetting(getActivity(), CloudConfigSetting.SOCIAL_NETWORKS);
			mPrivateMessagingEnabled = CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.MESSAGING_ENABLED);
			mDirectMessagingEnabled = CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_DIRECT_MESSAGING);
		}
	}
	
	private boolean isBundledApp() {
		return StateManager.isBundledApp(getActivity());
	}
	
	private void synchronizeUI() {
		// Pushes mUser to the content-provider task and to the application before the checkboxes
		// are filled.
		new UserUpdateContentProviderTask(getActivity().getApplicationContext()).execute(mUser);
		((WelreTorApplication)getActivity().getApplication()).updateUser(mUser);
		CurrentUserSettings settings = StateManager.getUserSettings(getActivity());
		// With no stored settings, the two follower checkboxes keep whatever state the preference
		// framework loaded.
		if (settings != null) {
			mNotificationReceivePref.setChecked(settings.isReceiveFromFollowers());
			mNotificationPushPref.setChecked(settings.isSendToFollowers());
		}
		
		mAgendaNotificationPref.setChecked(StateManager.isAgendaNotificationEnabled(getActivity()));
		mBeaconNotificationPref.setChecked(StateManager.isBeaconNotificationEnabled(getActivity()));
		
		// Example: messaging on and direct messaging off keeps the category, and the checkbox
		// mirrors mUser.isAllowMessaging(). Both off removes the category.
		if(!mPrivateMessagingEnabled && !mDirectMessagingEnabled) 
			mPreferenceScreen.removePreference(mPrivateMessagesCategory);
		else 
			mPrivateMessagesPref.setChecked(mUser.isAllowMessaging());

		String version = Utils.getAppVersion(getActivity());
		// The flock_version string resource takes the version as its format argument.
		String versionString = getString(R.string.flock_version, version);
		mVersionPref.setTitle(versionString);
		
	}

	private void initClickListeners() {
		
		// One listener serves both follower checkboxes. A checkbox has already toggled when its
		// click listener runs, so changeNotificationsState reads both new values and sends them
		// together.
		OnPreferenceClickListener notificationClickListener= new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				changeNotificationsState();
				return true;
			}
		};
				
		mNotificationReceivePref.setOnPreferenceClickListener(notificationClickListener);
		mNotificationPushPref.setOnPreferenceClickListener(notificationClickListener);

		// Attached only when session notifications are enabled, matching the removal in onCreate.
		if(mSessionNotificationsEnabled){
			mAgendaNotificationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					StateManager.setAgendaNotification(getActivity().getApplicationContext(), mAgendaNotificationPref.isChecked());
					trackUpcomingSessionNotificationSettings(mAgendaNotificationPref.isChecked());
					// The service gets "CREATE" when the box is now checked and "CANCEL" when it
					// is unchecked, so alarms follow the saved flag.
					Intent service = AgendaAlarmService.createIntent(getActivity(), (mAgendaNotificationPref.isChecked() ? "CREATE" : "CANCEL"));
					getActivity().getApplicationContext().startService(service);
					return true;
				}
			});		
		}
		mBeaconNotificationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override		
			public boolean onPreferenceClick(Preference arg0) {
				// Read once so the saved flag, the metric and the start-or-stop choice all use the
				// same value.
				boolean isBluetoothMessageEnabled = mBeaconNotificationPref.isChecked();
				StateManager.setBeaconNotification(getActivity().getApplicationContext(), isBluetoothMessageEnabled);
				trackBluetoothNotificationsState(isBluetoothMessageEnabled);
				if (isBluetoothMessageEnabled) {
					getActivity().startService(new Intent(getActivity().getApplicationContext(), BeaconService.class));	
				} else {
					getActivity().stopService(new Intent(getActivity().getApplicationContext(), BeaconService.class));						
				}
				return true;
			}
		});	

		mPrivateMessagesPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// A change listener receives the proposed value before the checkbox changes. It is
				// unboxed to boolean for both calls.
				applyUserChanges((Boolean)newValue);
				trackPrivateMessagingToggleAction((Boolean)newValue);
				return false;
				//Return false here to prevent checkbox from changing automatically, 
				//since it takes time to sync with server.
			}
		});
		mSwitchEventPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent eventPickerIntent = new Intent(getActivity(), SignInEventPickerActivity.class);
				// The extra tells the picker it was opened from here. The result comes back to
				// onActivityResult under EVENT_PICKER_ACTIVITY.
				eventPickerIntent.putExtra("frommainactivity", true);
				startActivityForResult(eventPickerIntent, EVENT_PICKER_ACTIVITY);
				getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
				return true;
			}
			
		});
		
		mPrivacyPolicyPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String defaultPrivacyPolicyUrl = getString(R.string.privacy_policy_url);
				// The cloud-config URL takes precedence, and the bundled privacy_policy_url string
				// is passed as the fallback value.
				String privacyPolicyUrl = CloudConfigFileManager.getSetting(getActivity(), CloudConfigSetting.PRIVACY_POLICY_URL,defaultPrivacyPolicyUrl);
				Intent intent = WebViewActivity.createIntent(getActivity(), privacyPolicyUrl);
				startActivity(intent);
				trackPrivacyPolicyAction();
				return true;
			}
		});
		
		mSupportPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A new helper is built on each click and shown with the current activity.
				SupportAppHelper hs = new SupportAppHelper(getActivity());
				hs.showSupport(getActivity());
				return false;
			}
			
		});

		mAboutThisAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = WebsiteFragmentActivity.createIntent(getActivity(), getString(R.string.about_this_app_url));
				// TITLE carries a string resource id as an int, not the text itself.
				intent.putExtra("TITLE", R.string.about_this_app);
				startActivity(intent);
				return true;
			}
		});
	}
	
	private void trackUpcomingSessionNotificationSettings(boolean isChecked) {
		// Turns the checkbox state into "on" or "off" for the ToggledTo metadata.
		String toggledTo = isChecked ? "on" : "off";
		MetricBuilder.create().setMetricType("action")
		.setIdentifier("upcomingSessionsNotificationsSettings").addMetadata("ToggledTo", toggledTo).track();
	}
	
	
	protected void performLogout() {
		LogoutAlertDialog logoutDialog = new LogoutAlertDialog(getActivity());
		logoutDialog.show();
	}
	
	protected void changeNotificationsState() {
		// Both values are read from the checkboxes, which already show the user's new choice.
		boolean send = mNotificationPushPref.isChecked();
		boolean receive = mNotificationReceivePref.isChecked();
		
		// Modifies the stored settings object before the server confirms. It is kept only on a
		// true response; on error the previous values are restored in the settings and checkboxes.
		final CurrentUserSettings settings = StateManager.getUserSettings(getActivity().getApplicationContext());
		// With no stored settings, nothing is sent and the checkboxes keep the new state.
		if (settings == null) {
			return;
		}
		// Example: receive was true and the user unchecks it. The settings now hold receive false;
		// if the request errors, oldReceive true is written back to the settings and the checkbox.
		final boolean oldReceive = settings.isReceiveFromFollowers();
		final boolean oldSend = settings.isSendToFollowers();
		settings.setReceiveFromFollowers(receive);
		settings.setSendToFollowers(send);
		
		ServerApi.updateCurrentUserSettings(settings, new NetworkRequestProgressDialogCallback<Boolean>(getActivity(), R.string.updating_settings_) {

			@Override
			public void onResult(ApiResponse<Boolean> r) {
				if (r.getValue()) {
					StateManager.keepUserSettings(getActivity(), settings);
				}
			}

			@Override
			public void onError(ResponseException e) {
				settings.setReceiveFromFollowers(oldReceive);
				settings.setSendToFollowers(oldSend);
				mNotificationReceivePref.setChecked(oldReceive);
				mNotificationPushPref.setChecked(oldSend);
			}
		});
	}
	
	protected void updateNotificationsState(NotificationSettings ns) {
		// A null argument leaves both checkboxes unchanged. isSend maps to the push checkbox and
		// isReceive to the receive checkbox.
		if (ns != null) {
			mNotificationPushPref.setChecked(ns.isSend());
			mNotificationReceivePref.setChecked(ns.isReceive());
		}
	}

	protected void initializeAccountButtonsState() {
	}

	/**
	 * Sets the flag locally before the request so the outgoing user carries the new value. On
	 * error the local flag and the checkbox are restored to the previous value.
	 */
	protected void applyUserChanges(boolean wantsMessages) {
		final boolean oldAllowMessaging = mUser.isAllowMessaging();
		mUser.setAllowMessaging(wantsMessages);
		ServerApi.updateUser(mUser, true, new NetworkRequestProgressDialogCallback<User>(getActivity(), R.string.update_user, R.string.settings_updating_user_data) {

			@Override
			public void onResult(ApiResponse<User> r) {
				// Copies the server's profile fields and allow flag into the shared mUser, then
				// refreshes the application's copy and the checkbox from it.
				User updatedUser = r.getValue();
				mUser.setFirstName(updatedUser.getFirstName());
				mUser.setLastName(updatedUser.getLastName());
				mUser.setTitle(updatedUser.getTitle());
				mUser.setCity(updatedUser.getCity());
				mUser.setCompany(updatedUser.getCompany());
				mUser.setPhone(updatedUser.getPhone());
				mUser.setTwitterUserName(updatedUser.getTwitterUserName());
				mUser.setAllowMessaging(updatedUser.isAllowMessaging());
				((WelreTorApplication)getActivity().getApplication()).updateUser(mUser);
				mPrivateMessagesPref.setChecked(mUser.isAllowMessaging());
			}

			@Override
			public void onError(ResponseException e) {
				mUser.setAllowMessaging(oldAllowMessaging);
				mPrivateMessagesPref.setChecked(oldAllowMessaging);
			}

		});
		// The checkbox is set from mUser, which at this point holds the requested value unless a
		// callback has already replaced it. The user therefore sees the new state while the
		// request is in progress.
		mPrivateMessagesPref.setChecked(mUser.isAllowMessaging());
	}
	
	private void trackBluetoothNotificationsState(boolean isBluetoothNotificationEnabled) {
		// Recorded as a "state" metric typed bluetoothMessages, unlike the "action" metrics used
		// for the other toggles.
		String toggledToVal = isBluetoothNotificationEnabled?"on":"off";
		MetricBuilder.create().setMetricType("state")
		.setIdentifier("settingButton").addMetadata("Type", "bluetoothMessages")
		.addMetadata("ToggledTo", toggledToVal).track();
	}
	
	private void trackPrivateMessagingToggleAction(boolean isPrivateMessagingEnabled) {
		// Uses the value passed to the change listener, which can differ from the checkbox if the
		// server request later fails.
		String toggledToVal = isPrivateMessagingEnabled?"on":"off";
		
		MetricBuilder.create().setMetricType("action")
		.setIdentifier("allowPrivateMessagingButton")
		.addMetadata("ToggledTo", toggledToVal).track();
	}
	
	private void trackPrivacyPolicyAction() {
		// The View metadata marks that the privacy policy was opened from settings.
		MetricBuilder.create().setMetricType("action")
		.setIdentifier("privacyPolicy").addMetadata("View", "settings").track();
	}

}
