/*
 * Starts a SendMessageFragment for the item id carried in the intent extra written by
 * createIntent. The fragment is added only on first creation, and the Up button closes the
 * activity.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * Hosts a SendMessageFragment for the exhibitor item named in the launching intent.
 */
public class SendMessageFragmentActivity extends BaseFragmentActivity {

	private static final String ARG_ITEM_ID = "itemId";

	public static Intent createIntent(Context context, String itemId) {
		Intent intent = new Intent(context, SendMessageFragmentActivity.class);
		intent.putExtra(ARG_ITEM_ID, itemId);
		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this activity instead of navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment it already holds, so adding
		// one again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root_container, SendMessageFragment.newInstance(getIntent().getStringExtra(ARG_ITEM_ID))).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
