/*
 * Hosts the leaderboard under the navigation drawer; createIntent carries no extras, and the pane
 * is always the fragment from LeaderBoardFragment.createFragment().
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The event's leaderboard, opened from a route.
 */
public class LeaderboardActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, LeaderboardActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        return LeaderBoardFragment.createFragment();
    }
}
