/*
 * Hosts a profile-creation fragment in an activity. Two static factories build launch intents
 * carrying the from-login flag, and the second also sets the LinkedIn provisioning flag; onCreate
 * hands these extras to the fragment as its arguments. Back press ends the activity with a
 * cancelled result, and some activity results are forwarded to the held fragment.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class CreateProfileActivity extends BaseFragmentActivity {

	/**
	 * Assigned in both branches of onCreate; after recreation it is whatever fragment the manager
	 * restored into the container.
	 */
	private Fragment currentInstance;
	public static final String PROVISION_LINKEDIN_EXTRA = "ProvisionLinkedIn";
	public static final String FROM_LOGIN = "fromLogin";
	
	public static Intent createProfileActivityIntent(Context context, boolean fromLogin) {
		Intent intent = new Intent(context, CreateProfileActivity.class);
		intent.putExtra(FROM_LOGIN, fromLogin);
		return intent;
	}
	
	public static Intent createProfileActivityLinkedInIntent(Context context, boolean fromLogin) {
		Intent intent = new Intent(context, CreateProfileActivity.class);
		intent.putExtra(PROVISION_LINKEDIN_EXTRA, true);
		intent.putExtra(FROM_LOGIN, fromLogin);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new fragment is added on first create; after recreation the restored one is reused.
		if (savedInstanceState == null) {
			currentInstance = CreateProfileFragment.createInstance();
			currentInstance.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root_container, currentInstance).commit();
		} else {
			currentInstance = getSupportFragmentManager().findFragmentById(R.id.root_container);
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// Finishes directly, so a back press never pops fragments first.
		setResult(RESULT_CANCELED);
		this.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The support library puts fragment-started request codes in the upper 16 bits and routes
		// those itself in super, so only activity-level codes are forwarded: 0x10001 gives 1 and
		// is skipped, 5 gives 0 and is forwarded.
		if ((requestCode >> 16) == 0 && currentInstance != null) {
			currentInstance.onActivityResult(requestCode, resultCode, data);
		}
	}
}
