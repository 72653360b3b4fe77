/*
 * Navigation-drawer activity whose content pane is a ChannelsRoomFragment. createIntent builds an
 * explicit intent that opens it.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ChannelStateManager;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

public class ChannelsRoomListActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ChannelsRoomListActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        return new ChannelsRoomFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The new-message flag is reset to false after the default back handling, whenever the
        // user leaves this screen by pressing back.
        ChannelStateManager.setNewMessageReceive(this, false);
    }
}
