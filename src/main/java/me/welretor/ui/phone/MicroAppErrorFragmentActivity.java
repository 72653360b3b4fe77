/*
 * Builds the intent for the error screen, with the route under "ARGS", and creates the pane with
 * MicroAppErrorFragment.createFragment from that route read back from the intent.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.MicroAppErrorFragment;

/**
 * The error screen for a link that names nothing the app can open.
 */
public class MicroAppErrorFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, String route) {
        Intent intent = new Intent(context, MicroAppErrorFragmentActivity.class);
        intent.putExtra("ARGS", route);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return MicroAppErrorFragment.createFragment(getIntent().getStringExtra("ARGS"));
    }
}
