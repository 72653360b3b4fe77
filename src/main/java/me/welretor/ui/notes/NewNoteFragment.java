/*
 * Edits the text of one session's note, then saves it, deletes it or abandons it, and finishes the
 * host activity. onCreateView reads the arguments into the baseline note, the session id and the
 * title. Done writes non-blank text through SessionNoteDAO and deletes the note when the text is
 * blank. Home and back compare the current text with the baseline and ask for confirmation only
 * when the two differ. Metrics record the save, the discard prompt, the discard confirmation and
 * the first non-blank typing.
 */
package me.welretor.ui.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.spec.SessionNote;
import me.welretor.ui.BaseFragment;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * This class contains the logic for adding a new note in addition to implementing the "Discard" & "Done" button logic in the scenario that
 * the user is editing a note that already has some content.
 */
public class NewNoteFragment extends BaseFragment {

    private EditText mNoteContentEditText;
    private String mSessionID;
    /**
     * Defaults to an empty string, so a new note that is left untouched counts as unchanged and
     * closes without a prompt.
     */
    private String mOriginalNote = "";
    private String mSessionTitle;
    /**
     * Keeps the typing metric to at most one send per fragment instance. Clearing the text does
     * not reset it.
     */
    private boolean isTextTypingTracked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_new_note, container, false);
        // Order matters here. loadIntentArgs assigns mNoteContentEditText and fills in any
        // existing note before the watcher is attached, so preloading the text does not fire the
        // typing metric.
        loadIntentArgs(root);

        // Setup metrics to track add/edit note text
        setupEditNoteWatcherMetrics();
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Home is not consumed here. After the discard check, the call still falls through to
            // the superclass and returns its result.
            handleNoteDiscard();
        } else if (item.getItemId() == R.id.action_done){
            takeSaveNoteAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackButtonPressed(int keyCode) {
        // The discard check runs before the superclass sees the key. When the text has changed,
        // only the dialog's Discard button finishes the activity.
        handleNoteDiscard();
        return super.onBackButtonPressed(keyCode);
    }

    private void handleNoteDiscard() {
        // check if the original note is the same as the text within the note text view
        if (StringUtils.equals(mNoteContentEditText.getText().toString(), mOriginalNote)) {
            getActivity().finish();
            return;
        }

        // track when we actually show the alert dialog for discard
        MetricBuilder metricBuilderDiscard =
            MetricBuilder.create().setMetricType("action").setIdentifier("discardSessionNoteButton")
                .addMetadata("ItemId", mSessionID);
        metricBuilderDiscard.track();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled by tapping outside it, so the user must choose Discard or
        // Cancel. Cancel only closes the dialog and leaves the editor open.
        builder.setMessage(R.string.discard_alert_dialog).setCancelable(false).setPositiveButton(R.string.discard_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                trackNoteDiscardAction();
                getActivity().finish();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void trackNoteDiscardAction() {
        MetricBuilder metricBuilderDiscardButton =
            MetricBuilder.create().setMetricType("action").setIdentifier("discardSessionNoteConfirmButton")
                .addMetadata("ItemId", mSessionID);
        metricBuilderDiscardButton.track();
    }

    private void takeSaveNoteAction() {
        MetricBuilder metricBuilder =
            MetricBuilder.create().setMetricType("action").setIdentifier("saveSessionNoteButton")
                .addMetadata("ItemId", mSessionID);
        // isBlank treats whitespace-only text as blank. Text of "   " therefore deletes the note
        // instead of saving spaces.
        boolean isBlankNote = StringUtils.isBlank(mNoteContentEditText.getText());
        metricBuilder.addMetadata("IsBlank", isBlankNote);
        metricBuilder.track();
        if (isBlankNote) {
            deleteSessionNote();
        } else {
            saveSessionNote();
        }
        getActivity().finish();
    }

    /**
     * Deletes an existing session note.
     */
    private void deleteSessionNote() {
        SessionNoteDAO sessionNoteDAO = new SessionNoteDAO();
        // The delete is keyed by session id only, so clearing an existing note and pressing Done
        // removes the stored note for that session.
        sessionNoteDAO.deleteNoteWithSessionID(getActivity(), mSessionID);
    }

    /**
     * Stores/updates an existing session note.
     */
    private void saveSessionNote() {
        SessionNoteDAO sessionNoteDAO = new SessionNoteDAO();

        SessionNote sessionNote = new SessionNote();
        sessionNote.setSessionID(mSessionID);
        // Tags the note with the id of the current event configuration taken from the application
        // instance.
        sessionNote.setApplicationId(EventConfigManager.getInstance(WelreTorApplication.getInstance()).getEventConfig().getId());

        // If session title is empty or missing, set the title to "Untitled."
        if (StringUtils.isNotBlank(mSessionTitle)) {
            sessionNote.setTitle(mSessionTitle);
        } else {
            sessionNote.setTitle(getResources().getString(R.string.untitled_note));
        }

        sessionNote.setContent(mNoteContentEditText.getText().toString());
        // The timestamp is stored as epoch milliseconds written as a decimal string.
        sessionNote.setUpdatedAt(String.valueOf(System.currentTimeMillis()));

        // Writes the whole note, keyed by its session id.
        sessionNoteDAO.updateNoteWithSessionID(getActivity(), sessionNote);
    }

    private void loadIntentArgs(View rootView) {
        mNoteContentEditText = (EditText) rootView.findViewById(R.id.add_new_note);

        //Try to load the existing note, if there is one...
        Bundle arguments = getArguments();
        // Each argument is read only when its key is present. Missing keys leave the defaults in
        // place: the baseline stays empty, and the session id and title stay null.
        if (arguments != null && arguments.containsKey("sessionExistingNote")) {
            mOriginalNote = arguments.getString("sessionExistingNote");
            mNoteContentEditText.setText(mOriginalNote);
        }

        if (arguments != null && arguments.containsKey("sessionID")) {
            mSessionID = arguments.getString("sessionID");
        }

        if (arguments != null && arguments.containsKey("sessionTitle")) {
            mSessionTitle = arguments.getString("sessionTitle");
        }
    }

    private void setupEditNoteWatcherMetrics() {
        mNoteContentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on the first change that leaves non-blank text. Typing only spaces is not
                // counted, and later changes are ignored once the flag is set.
                if (StringUtils.isNotBlank(s) && !isTextTypingTracked) {
                    isTextTypingTracked = true;
                    MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("enterTextSessionNote")
                        .addMetadata("ItemId", mSessionID)
                        .track();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
