package me.welretor.ui.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.activityfeed.ActivityFeedItem;

/**
 * A feed post's photo full screen, with the post's likes and comments, in a GalleryImageFragment.
 */
public class GalleryImageFragmentActivity extends BaseFragmentActivity {

	public static Intent createIntent(Context context, String imageUrl, ActivityFeedItem activityFeedItem) {
		Intent intent = new Intent(context, GalleryImageFragmentActivity.class);
		intent.putExtra(GalleryImageFragment.IMAGE_URL_KEY, imageUrl);
		intent.putExtra(GalleryImageFragment.ACTIVITY_FEED_ITEM_KEY, activityFeedItem);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The photo fills the screen; its own overlay shows the post.
		getSupportActionBar().hide();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.root_container, new GalleryImageFragment()).commit();
		}
	}
}
