package me.welretor.ui.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.db.tables.HashtagTable;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * The activity feed of one hashtag, in the navigation drawer shell.
 */
public class HashtagFeedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createIntent(Context context, String hashtag) {
		Intent intent = new Intent(context, HashtagFeedFragmentActivity.class);
		// The feed reads its source from "ARGS"; a hashtag URI makes it the hashtag's feed.
		intent.putExtra("ARGS", HashtagTable.CONTENT_URI.buildUpon().appendPath(hashtag).build().toString());
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		return new ActivityFeedFragment();
	}
}
