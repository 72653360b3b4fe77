/*
 * Shows a multi-line field prefilled with the lead's current notes, with the cursor placed at the
 * end. On Save it writes a non-empty trimmed note back into the lead and runs an UPDATE through
 * LeadContentProviderAction. The lead comes from the fragment arguments and is kept in mLead for
 * saveNote to use. The callback is set separately through setCallback and hears about both a
 * submitted note and any dismissal.
 */
package me.welretor.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import me.welretor.R;
import me.welretor.model.Lead;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.offline.LeadContentProviderAction;

/**
 * Edits a lead's notes. Saving stores the lead with its new note as not yet synced, so the lead
 * queue sends it to the server, and hands the note to the callback.
 */
public class NoteDialogFragment extends DialogFragment {

    private static final String LEAD = "lead";

    /**
     * onDialogClosed fires on every dismissal, whether by Save, Cancel or any other way.
     * noteSubmitted fires only from Save.
     */
    public interface NoteDialogCallback {
        void onDialogClosed();

        void noteSubmitted(String note);
    }

    /**
     * This is held only in a field and not in the arguments, so after the fragment is recreated it
     * stays null until the host sets it again. Until then, both callbacks are silently skipped.
     */
    private NoteDialogCallback mCallback;
    private Lead mLead;

    public static NoteDialogFragment createInstance(Lead lead) {
        NoteDialogFragment fragment = new NoteDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(LEAD, lead);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(NoteDialogCallback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mLead stays null if no lead was passed, and both the prefill below and saveNote check
        // for that case.
        mLead = (Lead) getArguments().getSerializable(LEAD);
        final EditText noteText = new EditText(getActivity());
        noteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteText.setMinLines(3);
        noteText.setHint(R.string.lead_notes_label);
        if (mLead != null && mLead.getNotes() != null) {
            noteText.setText(mLead.getNotes());
            // Moves the cursor after the existing text so that typing continues the current notes.
            noteText.setSelection(noteText.getText().length());
        }
        FrameLayout container = new FrameLayout(getActivity());
        int padding = UIUtils.convertDPtoPX(16, getActivity());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(noteText);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notes)
                .setView(container)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveNote(noteText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void saveNote(String note) {
        // An empty note after trimming is never written, so clearing the field cannot erase stored
        // notes. The callback below still receives the empty string.
        if (mLead != null && !note.isEmpty()) {
            mLead.setNotes(note);
            // The unsynced flag is set before the update runs, so the stored row records the edit
            // as pending.
            mLead.setSynced(false);
            new LeadContentProviderAction(getActivity(),
                    LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE).execute(mLead);
        }
        if (mCallback != null) {
            mCallback.noteSubmitted(note);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calls super first so the fragment finishes its own dismissal handling before the host is
        // notified.
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onDialogClosed();
        }
    }
}
