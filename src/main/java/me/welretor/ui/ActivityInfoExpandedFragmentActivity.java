/*
 * createIntent stores the activity group and the layout id as extras under the fragment's own
 * keys. onCreatePane reads them back and passes them to
 * ActivityInfoExpandedFragment.createFragment.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.model.activityfeed.ActivityFeedGroup;

/**
 * One activity group of the feed, expanded, drawn with the feed row layout it came from.
 */
public class ActivityInfoExpandedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, ActivityFeedGroup activityGroup, int layoutResourceId) {
        Intent intent = new Intent(context, ActivityInfoExpandedFragmentActivity.class);
        // The group goes in as a Serializable extra, matching the getSerializableExtra that reads
        // it back.
        intent.putExtra(ActivityInfoExpandedFragment.ACTIVITY_GROUP, activityGroup);
        intent.putExtra(ActivityInfoExpandedFragment.LAYOUT_RESOURCE_ID, layoutResourceId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        // When the layout extra is missing, the fragment receives 0 as its layout id.
        return ActivityInfoExpandedFragment.createFragment(
                (ActivityFeedGroup) getIntent().getSerializableExtra(ActivityInfoExpandedFragment.ACTIVITY_GROUP),
                getIntent().getIntExtra(ActivityInfoExpandedFragment.LAYOUT_RESOURCE_ID, 0));
    }
}
