/*
 * Builds the launch intent for a session's speaker list and creates the pane as a
 * SpeakerListFragment. Its arguments come from that intent through intentToFragmentArguments, so
 * the speaker ids, list id, session id and title all travel in the intent.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.speaker.SpeakerListFragment;

/**
 * All speakers of one session, opened from the speakers card of the session.
 */
public class SessionSpeakerListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, List<String> sessionSpeakerList, String listId, String sessionId) {
        Intent intent = new Intent(context, SessionSpeakerListFragmentActivity.class);
        // Copied into a new ArrayList because putStringArrayListExtra accepts only an ArrayList; a
        // null list throws a NullPointerException here.
        intent.putStringArrayListExtra("sessionSpeakerList", new ArrayList<>(sessionSpeakerList));
        intent.putExtra("ARGS", listId);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("TITLE", context.getString(R.string.speakers));
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new SpeakerListFragment();
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        return fragment;
    }
}
