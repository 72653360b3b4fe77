/*
 * Opens a screen for one poll: createIntent puts the poll id into the intent, and onCreate reads
 * it back to add a PollFragment to root_container. The up arrow closes the screen.
 */
package me.welretor.ui.poll;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * Hosts a PollFragment for the poll id in the launching intent.
 */
public class PollFragmentActivity extends BaseFragmentActivity {

	private static final String ARG_POLL_ID = "pollId";

	public static Intent createIntent(Context context, String pollId) {
		Intent intent = new Intent(context, PollFragmentActivity.class);
		intent.putExtra(ARG_POLL_ID, pollId);
		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up ends this activity instead of navigating to a parent screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the existing PollFragment, so adding one
		// only on a fresh start avoids a second copy on top of it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root_container, PollFragment.createInstance(getIntent().getStringExtra(ARG_POLL_ID))).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
