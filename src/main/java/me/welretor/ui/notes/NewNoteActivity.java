/*
 * Opens a screen that hosts a single note editor for one session. The two createIntent variants
 * store the session id and title, and optionally the existing note text, as intent extras under
 * the keys NewNoteFragment reads. onCreate hands the whole extras bundle to a new fragment as its
 * arguments.
 */
package me.welretor.ui.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class NewNoteActivity extends BaseFragmentActivity {

    public static Intent createIntent(Context context, String sessionID, String sessionTitle) {
        Intent meetingDetailsIntent = new Intent(context, NewNoteActivity.class);
        meetingDetailsIntent.putExtra("sessionTitle", sessionTitle);
        meetingDetailsIntent.putExtra("sessionID", sessionID);
        return meetingDetailsIntent;
    }

    /**
     * The "sessionExistingNote" extra preloads the editor and becomes the baseline that decides
     * whether leaving the screen asks for a discard confirmation.
     */
    public static Intent createIntent(Context context, String sessionID, String sessionName, String myNote) {
        Intent meetingDetailsIntent = new Intent(context, NewNoteActivity.class);
        meetingDetailsIntent.putExtra("sessionExistingNote", myNote);
        meetingDetailsIntent.putExtra("sessionID", sessionID);
        meetingDetailsIntent.putExtra("sessionTitle", sessionName);
        return meetingDetailsIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Up button shows a cancel icon, and the fragment treats home as a discard request,
        // not a save.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_action_cancel));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setFlockActionBarTitle(getResources().getString(R.string.notes));

        if (savedInstanceState == null) {
            Fragment newNoteFragment = new NewNoteFragment();
            // The extras are passed unchanged as the fragment's arguments, so the key names used
            // in createIntent must match the ones the fragment looks up.
            Bundle args = getIntent().getExtras();
            newNoteFragment.setArguments(args);

            // Added only on first creation; after recreation the restored fragment is kept.
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, newNoteFragment).commit();
        }
    }
}
