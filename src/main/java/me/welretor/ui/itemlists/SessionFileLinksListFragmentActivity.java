/*
 * Builds the launch intent for one item's files and links within a session, and creates the pane
 * as a SessionFileLinksListFragment whose arguments come from that intent through
 * intentToFragmentArguments.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * All files and links of one item, opened from the files card of a session.
 */
public class SessionFileLinksListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * The item id goes under "ARGS" beside the session id, and the title is looked up here from
     * the caller's resources, so the extra carries finished text.
     */
    public static Intent createIntent(Context context, String itemFileItemId, String sessionId) {
        Intent intent = new Intent(context, SessionFileLinksListFragmentActivity.class);
        intent.putExtra("ARGS", itemFileItemId);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("TITLE", context.getString(R.string.files_and_links));
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new SessionFileLinksListFragment();
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        return fragment;
    }
}
