/*
 * Builds the intent for a user's badge screen and creates its pane with
 * BadgesFragment.createFragment. The user id is read back from "ARGS", and false is passed as the
 * second argument.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BadgesFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Shows all badges of the user whose id is passed under "ARGS".
 */
public class BadgesFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createBadgesFragmentIntent(String userId, Context context) {
		Intent intent = new Intent(context, BadgesFragmentActivity.class);
		intent.putExtra("ARGS", userId);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		return BadgesFragment.createFragment(getIntent().getStringExtra("ARGS"), false);
	}
}
