/*
 * Builds the intent for a list's items from its ListConfig. The pane comes from
 * ListRouterFragment.createInstance, which gets the list id and name read back from the extras.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.model.ListConfig;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ListRouterFragment;

/**
 * Shows the items of one list, opened from a subject list or a route.
 */
public class ItemsWithDescriptionFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createIntent(Context context, ListConfig listConfig, String subjectId) {
		Intent intent = new Intent(context, ItemsWithDescriptionFragmentActivity.class);
		// Only the config's id and name go into the intent; the ListConfig object itself is not
		// passed on.
		intent.putExtra("ARGS", listConfig.getId());
		intent.putExtra("TITLE", listConfig.getName());
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		return ListRouterFragment.createInstance(getIntent().getStringExtra("ARGS"), getIntent().getStringExtra("TITLE"));
	}
}
