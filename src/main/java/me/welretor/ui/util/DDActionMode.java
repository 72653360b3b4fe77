/*
 * Action mode callback for selecting text in a TextView. It refuses to start on empty text,
 * removes every offered item except copy and select all, and leaves item clicks to the view's own
 * handling.
 */
package me.welretor.ui.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Text selection menu of a chat message: only copying and selecting all are offered.
 */
public class DDActionMode implements ActionMode.Callback {

    private final TextView mTextView;

    public DDActionMode(TextView textView) {
        mTextView = textView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false cancels the action mode, so empty text shows no menu.
        return mTextView.getText().length() > 0;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Walks backwards because removing an item shifts the later ones down; a forward walk
        // would skip items.
        for (int i = menu.size() - 1; i >= 0; i--) {
            int id = menu.getItem(i).getItemId();
            if (id != android.R.id.copy && id != android.R.id.selectAll) {
                menu.removeItem(id);
            }
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // False lets the TextView carry out copy and select all itself.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
