/*
 * Shows a user profile in a ProfileV2Fragment. Both factories store a content URI built from the
 * user id under "ARGS", and one also adds "ACTIVITY_ID". getUserId_2 returns that URI's last path
 * segment. The pane fragment is kept in a field so activity results can be passed on to it.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.user.profilev2.ProfileV2Fragment;

public class ProfileDisplayFragmentActivity extends BaseNavigationDrawerFragmentActivity {
	
	private Fragment currentInstance;
	
	public static Intent createProfileActivityIntent(String userId, Context context) {
		Intent i = new Intent(context, ProfileDisplayFragmentActivity.class);
		i.putExtra("ARGS", UserTable.buildGetByUserId(String.valueOf(userId)).toString());
		return i;
	}
	
	public static Intent createProfileActivityIntent(String userId, Context context, String activityId) {
		Intent i = new Intent(context, ProfileDisplayFragmentActivity.class);
		i.putExtra("ARGS", UserTable.buildGetByUserId(String.valueOf(userId)).toString());
		i.putExtra("ACTIVITY_ID", activityId);
		return i;
	}
	
	public String getUserId_2(){
		// A missing "ARGS" extra makes Uri.parse throw, so this only works on intents built by the
		// factories above.
		Uri u = Uri.parse(getIntent().getStringExtra("ARGS"));
		return u.getLastPathSegment();
	}
	
	@Override
	protected Fragment onCreatePane() {		
		currentInstance = new ProfileV2Fragment();
		return currentInstance;
	}
	
	// Forward results to the profile fragment
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stays null until onCreatePane has run, and results that arrive before then reach only
		// the superclass.
		if (currentInstance != null) {
			currentInstance.onActivityResult(requestCode, resultCode, data);
		}
	}
}
