/*
 * Reads a list's filters into three parallel lists in onCreate, shows them as a checklist in
 * onCreateDialog, and on Apply writes each checked state back and notifies the agenda URIs. Index
 * i of mFilterIds, mFilterNames and mApplied always describes the same filter row, because
 * loadFilters fills them in one pass. The fragment lifecycle runs onCreate before onCreateDialog,
 * so the lists are filled in time. Cancel only closes the dialog and writes nothing.
 */
package me.welretor.ui.agenda;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * Lets the person pick which of an agenda list's filters apply. The choice is stored on the
 * filter rows ("filer_is_applied"), which the agenda queries read.
 */
public class AgendaFilterDialogFragment extends DialogFragment {

    private static final String LIST_ID = "ARGS";

    private String mListId;
    private final List<String> mFilterIds = new ArrayList<>();
    private final List<String> mFilterNames = new ArrayList<>();
    private boolean[] mApplied;

    public static AgendaFilterDialogFragment createInstance(String listId) {
        AgendaFilterDialogFragment fragment = new AgendaFilterDialogFragment();
        Bundle args = new Bundle();
        args.putString(LIST_ID, listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListId = getArguments().getString(LIST_ID);
        loadFilters();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter)
                .setMultiChoiceItems(mFilterNames.toArray(new String[mFilterNames.size()]), mApplied,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // The dialog shows mApplied as the initial checks and this
                                // listener edits the same array, so it holds the current ticks
                                // until Apply.
                                mApplied[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyFilters();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void loadFilters() {
        // Sorted by name with the locale's collation, so the order matches what the person reads.
        // With a null cursor every list stays empty and the dialog shows no rows.
        Cursor cursor = getActivity().getContentResolver().query(FilterTable.buildFilterByListIdUri(mListId),
                UtilCursor.IFilterQuery.PROJECTION, null, null, "filter_name COLLATE LOCALIZED");
        List<Boolean> applied = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    mFilterIds.add(cursor.getString(UtilCursor.IFilterQuery.FILTER_ID));
                    mFilterNames.add(cursor.getString(UtilCursor.IFilterQuery.FILTER_NAME));
                    // A stored 1 counts as applied; any other value, including 0, counts as not
                    // applied.
                    applied.add(cursor.getInt(UtilCursor.IFilterQuery.IS_APPLIED) == 1);
                }
            } finally {
                cursor.close();
            }
        }
        // Copied into a primitive array because setMultiChoiceItems takes boolean[].
        mApplied = new boolean[applied.size()];
        for (int i = 0; i < mApplied.length; i++) {
            mApplied[i] = applied.get(i);
        }
    }

    private void applyFilters() {
        ContentResolver resolver = getActivity().getContentResolver();
        for (int i = 0; i < mFilterIds.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("filer_is_applied", mApplied[i] ? 1 : 0);
            // Matching both filter id and list id limits the write to this list's row, even when
            // the same filter id belongs to another list as well. Every filter is written, whether
            // or not its tick changed.
            resolver.update(FilterTable.CONTENT_URI, values, "filter_id = ? AND list_id = ?",
                    new String[]{mFilterIds.get(i), mListId});
        }
        // The agenda pages, their days and the "filtering" subtitle all reload on these changes.
        resolver.notifyChange(ItemTable.CONTENT_URI, null);
        resolver.notifyChange(ItemTable.buildAgendaUri(mListId, null, null), null);
        resolver.notifyChange(ItemTable.buildAgendaFilterStatusUri(mListId), null);
        // A target fragment set through setTargetFragment is called directly with RESULT_OK and no
        // data, so it can refresh after the change.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }
}
