/*
 * Opens the attendee list with an intent that carries no extras, and the pane comes from
 * CUsersListFragment.createFragment called with no arguments.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.CUsersListFragment;

/**
 * Shows the event's attendee list.
 */
public class UsersFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createUserListIntent(Context context) {
		return new Intent(context, UsersFragmentActivity.class);
	}

	@Override
	protected Fragment onCreatePane() {
		return CUsersListFragment.createFragment();
	}
}
