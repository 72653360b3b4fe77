/*
 * Navigation-drawer activity whose content pane is a TopicListFragment; createIntent opens it with
 * no extras.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.channels.topicchannel.TopicListFragment;

public class TopicListActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, TopicListActivity.class);
    }

    /**
     * Returns a new fragment on each call.
     */
    @Override
    protected Fragment onCreatePane() {
        return new TopicListFragment();
    }
}
