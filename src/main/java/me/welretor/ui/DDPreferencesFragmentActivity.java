/*
 * Shows DDPreferencesFragment in R.id.root_container through the framework FragmentManager, not
 * the support one, and finds it the same way when logout is picked. It is added only on a fresh
 * start; after a restore it comes back under PREFERENCES_TAG.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * The settings screen, with logging out in its menu.
 */
public class DDPreferencesFragmentActivity extends BaseFragmentActivity {

    /**
     * The logout item finds the settings fragment by this tag.
     */
    private static final String PREFERENCES_TAG = "preferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(R.string.settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.root_container, new DDPreferencesFragment(), PREFERENCES_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logout_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout) {
            DDPreferencesFragment fragment = (DDPreferencesFragment) getFragmentManager().findFragmentByTag(PREFERENCES_TAG);
            // If the fragment is not found, logout is skipped but the tap is still reported as
            // handled.
            if (fragment != null) {
                fragment.performLogout();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
