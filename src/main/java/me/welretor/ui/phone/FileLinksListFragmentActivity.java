/*
 * Builds the intent for a list's files and links and creates the pane as a FileLinksListFragment,
 * whose arguments are made from that intent by intentToFragmentArguments.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.FileLinksListFragment;

/**
 * Shows the files and links of the list whose id is passed under "ARGS".
 */
public class FileLinksListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createIntent(Context context, String listId) {
		Intent intent = new Intent(context, FileLinksListFragmentActivity.class);
		intent.putExtra("ARGS", listId);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		Fragment fragment = new FileLinksListFragment();
		fragment.setArguments(intentToFragmentArguments(getIntent()));
		return fragment;
	}
}
