/*
 * Hosts ScannedUserListFragment for one session. createIntent stores the session id and scan count
 * under the fragment's own argument keys, and onCreate passes the intent extras straight through
 * as the fragment's arguments.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import me.welretor.R;

/**
 * All attendees scanned into a session. The list brings its own toolbar, as the scanner does.
 */
public class ScannedUserListActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String sessionId, String scanCount) {
        Intent intent = new Intent(context, ScannedUserListActivity.class);
        intent.putExtra(ScannedUserListFragment.ARGS_ATTENDEE_SCAN_SESSION_ID, sessionId);
        intent.putExtra(ScannedUserListFragment.ARGS_ATTENDEE_SCAN_COUNT, scanCount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanned_user_list_activity);
        // Added only on first creation; after recreation the fragment manager restores it together
        // with its arguments.
        if (savedInstanceState == null) {
            Fragment fragment = ScannedUserListFragment.createFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
