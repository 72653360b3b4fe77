/*
 * Screen whose only pane is a new PhotoFeedFragment, supplied to the base drawer activity through
 * onCreatePane.
 */
package me.welretor.ui.phone;

import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.photofeed.PhotoFeedFragment;

public class PhotoFeedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	@Override
	protected Fragment onCreatePane() {
		return new PhotoFeedFragment();
	}

}
