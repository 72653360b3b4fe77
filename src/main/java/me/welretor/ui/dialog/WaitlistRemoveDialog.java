/*
 * A confirmation dialog with a remove button and a cancel button. Only the remove button reaches
 * the listener set through setWaitlistRemoveDialogListener, and the listener is given no
 * arguments.
 */
package me.welretor.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import me.welretor.R;

/**
 * Asks whether to leave a session's waitlist; the listener runs only on yes.
 */
public class WaitlistRemoveDialog extends DialogFragment {

    private static final String ITEM_ID = "item_id";

    public interface WaitlistRemoveDialogListener {
        void onRemoveItemClicked();
    }

    /**
     * This is a plain field and not part of the arguments, so after the fragment is recreated it
     * is null until set again. Until then, a remove tap does nothing.
     */
    private WaitlistRemoveDialogListener mListener;

    public static WaitlistRemoveDialog newInstance(String itemId) {
        WaitlistRemoveDialog dialog = new WaitlistRemoveDialog();
        Bundle args = new Bundle();
        args.putString(ITEM_ID, itemId);
        dialog.setArguments(args);
        return dialog;
    }

    public void setWaitlistRemoveDialogListener(WaitlistRemoveDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.waitlisted)
                .setMessage(R.string.waitlist_remove_message)
                .setPositiveButton(R.string.waitlist_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check keeps the tap harmless when no listener has been set.
                        if (mListener != null) {
                            mListener.onRemoveItemClicked();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
