/*
 * Opens a product details screen. createIntent packs an item ID, product ID and exhibitor UID into
 * extras. onCreate checks that all three keys are present and, on first creation, hosts a
 * ProductDetailsViewPagerFragment built from them in R.id.root_container. The home button closes
 * the activity.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class ProductDetailsViewPagerFragmentActivity extends BaseFragmentActivity {

	private static final String ARG_ITEM_ID = "itemId";
	private static final String ARG_PRODUCT_ID = "productId";
	private static final String ARG_EXHIBITOR_UID = "exhibitorUID";

	/**
	 * Each ID goes under its own key. onCreate rejects the intent unless all three keys exist, but
	 * a null value passed here still counts as present.
	 */
	public static Intent createIntent (Context context, String itemId, String productId, String exhibitorUID) {
		Intent activity = new Intent(context, ProductDetailsViewPagerFragmentActivity.class);
		activity.putExtra(ARG_ITEM_ID, itemId);
		activity.putExtra(ARG_PRODUCT_ID, productId);
		activity.putExtra(ARG_EXHIBITOR_UID, exhibitorUID);
		return activity;
	}

	/**
	 * Home (up) finishes this activity rather than navigating to a parent. The event is still
	 * passed to the superclass, and its return value is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		// Navigation up
		if(item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getIntent().getExtras();

		if(args != null && args.containsKey(ARG_ITEM_ID) && args.containsKey(ARG_PRODUCT_ID) && args.containsKey(ARG_EXHIBITOR_UID)) {
			String itemId = args.getString(ARG_ITEM_ID);
			String productId = args.getString(ARG_PRODUCT_ID);
			String exhibitorUID = args.getString(ARG_EXHIBITOR_UID);

			// The fragment is added only on first creation. After recreation the fragment manager
			// restores the existing one, and adding again would put a second copy in
			// root_container.
			if (savedInstanceState == null) {
				// The arguments go in the order item ID, exhibitor UID, product ID, which differs
				// from the order in createIntent.
				Fragment fragment = ProductDetailsViewPagerFragment.newInstance(itemId, exhibitorUID, productId);
				getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
			}
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			// If any key is missing, a short error toast is shown and the screen closes without
			// adding a fragment.
			Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
