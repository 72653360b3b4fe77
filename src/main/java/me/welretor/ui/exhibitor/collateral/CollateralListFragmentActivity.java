/*
 * An activity started through createIntent, which puts the item id and the exhibitor UID into the
 * intent. onCreate passes both to a CollateralListFragment in root_container, and the Up button
 * finishes the activity.
 */
package me.welretor.ui.exhibitor.collateral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * Hosts the full collateral list of the exhibitor item named in the launching intent.
 */
public class CollateralListFragmentActivity extends BaseFragmentActivity {

	/**
	 * These extra keys are shared by createIntent and onCreate, so both must stay in step.
	 */
	private static final String ARG_ITEM_ID = "itemId";
	private static final String ARG_EXHIBITOR_UID = "exhibitorUID";

	public static Intent createIntent(Context context, String itemId, String exhibitorUID) {
		Intent intent = new Intent(context, CollateralListFragmentActivity.class);
		intent.putExtra(ARG_ITEM_ID, itemId);
		intent.putExtra(ARG_EXHIBITOR_UID, exhibitorUID);
		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped after recreation, because the fragment manager restores the fragment that was
		// already added.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.root_container,
					CollateralListFragment.newInstance(getIntent().getStringExtra(ARG_ITEM_ID), getIntent().getStringExtra(ARG_EXHIBITOR_UID))).commit();
		}
		// This relies on the base activity providing a support action bar, and
		// onOptionsItemSelected handles the Up tap.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
