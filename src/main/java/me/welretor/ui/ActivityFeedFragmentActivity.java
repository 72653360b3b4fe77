/*
 * Hosts ActivityFeedFragment as the only pane of a navigation-drawer activity. createIntent
 * returns an intent with no extras that opens it.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The event's activity feed.
 */
public class ActivityFeedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ActivityFeedFragmentActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        return new ActivityFeedFragment();
    }
}
