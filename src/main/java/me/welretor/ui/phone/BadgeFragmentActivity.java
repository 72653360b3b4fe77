package me.welretor.ui.phone;

import android.support.v4.app.Fragment;

import me.welretor.ui.BadgeDetailsFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Shows one badge; the badge travels in the intent extras that BadgeDetailsFragment reads back.
 */
public class BadgeFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	@Override
	protected Fragment onCreatePane() {
		Fragment fragment = new BadgeDetailsFragment();
		fragment.setArguments(intentToFragmentArguments(getIntent()));
		return fragment;
	}
}
