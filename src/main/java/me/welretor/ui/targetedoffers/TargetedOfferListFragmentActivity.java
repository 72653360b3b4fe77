/*
 * Hosts the targeted offer list as the pane of a navigation-drawer activity, creating a new
 * fragment whenever the base class asks for it.
 */
package me.welretor.ui.targetedoffers;

import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

public class TargetedOfferListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return new TargetedOfferListFragment();
    }
}
