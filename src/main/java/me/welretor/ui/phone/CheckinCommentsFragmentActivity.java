/*
 * Builds the intent for a check-in's comments and creates a CheckinCommentsFragment from its
 * extras through intentToFragmentArguments. The extras' keys are the fragment's own constants,
 * except for the activity id, which goes under "ARGS".
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.CheckinCommentsFragment;

/**
 * Comments of one check-in. The feed item may be passed along; otherwise only its activity id is
 * known and the screen looks it up.
 */
public class CheckinCommentsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	/**
	 * Short form for callers that need no scrolling: both scroll flags are false.
	 */
	public static Intent createIntent(Context context, ActivityFeedItem activityFeedItem, String activityId, String activityGroupId, boolean showKeyboard) {
		return createIntent(context, activityFeedItem, activityId, activityGroupId, showKeyboard, false, false);
	}

	public static Intent createIntent(Context context, ActivityFeedItem activityFeedItem, String activityId, String activityGroupId,
									  boolean showKeyboard, boolean scrollToBottom, boolean scrollToFirstComment) {
		Intent intent = new Intent(context, CheckinCommentsFragmentActivity.class);
		// The feed item travels as an intent extra, so its type has to be one that Intent can
		// store, either Parcelable or Serializable.
		intent.putExtra(CheckinCommentsFragment.ACTIVITY_FEED_ITEM, activityFeedItem);
		intent.putExtra("ARGS", activityId);
		intent.putExtra(CheckinCommentsFragment.ACTIVITY_GROUP_ID, activityGroupId);
		intent.putExtra(CheckinCommentsFragment.SHOW_KEYBOARD, showKeyboard);
		intent.putExtra(CheckinCommentsFragment.SCROLL_TO_BOTTOM, scrollToBottom);
		intent.putExtra(CheckinCommentsFragment.SCROLL_TO_FIRST_COMMENT, scrollToFirstComment);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		Fragment fragment = new CheckinCommentsFragment();
		fragment.setArguments(intentToFragmentArguments(getIntent()));
		return fragment;
	}
}
