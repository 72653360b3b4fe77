/*
 * Opens the agenda of one list. The list id travels in the intent as the "ARGS" extra, and
 * onCreatePane copies the intent's extras into the fragment's arguments through
 * intentToFragmentArguments.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.agenda.AgendaViewFragment;

/**
 * The agenda of one list, opened from a route; "ARGS" holds the list id.
 */
public class AgendaListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, String listId) {
        Intent intent = new Intent(context, AgendaListFragmentActivity.class);
        intent.putExtra("ARGS", listId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new AgendaViewFragment();
        // The fragment gets all of the intent's extras, including the list id.
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        return fragment;
    }
}
