package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ItemsDetailsTabFragment;

/**
 * Shows one item; "ARGS" holds the item id and "activity_id" the feed activity it was opened from,
 * if any.
 */
public class ItemDetailsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createItemDetailsIntent(String itemId, Context context) {
		return createItemDetailsIntent(itemId, context, null);
	}

	public static Intent createItemDetailsIntent(String itemId, Context context, String activityId) {
		Intent intent = new Intent(context, ItemDetailsFragmentActivity.class);
		intent.putExtra("ARGS", itemId);
		intent.putExtra("activity_id", activityId);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		return ItemsDetailsTabFragment.createInstance(getIntent().getStringExtra("ARGS"), getIntent().getStringExtra("activity_id"));
	}
}
