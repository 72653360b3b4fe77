/*
 * Fills the drawer screen's pane with the bookmarks list.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.bookmarks.BookmarksListFragment;

/**
 * The person's bookmarks, opened from a route.
 */
public class BookmarksFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, BookmarksFragmentActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        // Called only on a fresh start, so a restored screen keeps its list.
        return new BookmarksListFragment();
    }
}
