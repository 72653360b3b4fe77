package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The about screen on its own, as an "about" link opens it.
 */
public class AboutConfirmationFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AboutConfirmationFragmentActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        return new AboutFragment();
    }
}
