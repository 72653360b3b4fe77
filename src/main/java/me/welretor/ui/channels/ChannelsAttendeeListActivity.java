package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Screen hosting ChannelsAttendeeListFragment. The intent carries no extras, so the fragment gets
 * no arguments from it.
 */
public class ChannelsAttendeeListActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * Creates the intent that launches ChannelsAttendeeListActivity
     * @param context   can be any instance of {@link android.content.Context}
     * @return  The intent to launch ChannelsAttendeeListActivity
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ChannelsAttendeeListActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        return new ChannelsAttendeeListFragment();
    }


}
