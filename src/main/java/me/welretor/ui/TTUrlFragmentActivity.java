package me.welretor.ui;

import android.support.v4.app.Fragment;

/**
 * Opens the menu entry that an app url ("tt://...", in the "ttUrl" extra) names.
 */
public class TTUrlFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return TTUrlFragment.createFragment(getIntent().getStringExtra("ttUrl"));
    }
}
