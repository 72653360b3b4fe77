package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Screen hosting ChannelInfoFragment, which reads the extras set by createIntent.
 */
public class ChannelInfoActivity extends BaseNavigationDrawerFragmentActivity {


    public static final String ARG_ROOM_ID = "room_id";
    public static final String ARG_CHANNEL_NAME = "channel_name";
    public static final String ARG_CHANNEL_DESCRIPTION = "channel_description";
    public static final String ARG_IS_MEMBER = "is_member";

    /**
     * Creates the intent for ChannelInfoActivity. It passes the room id, channel name, channel description
     * and membership state as arguments
     * @param context   can be any instance of {@link android.content.Context}
     * @param roomId    the room id
     * @return  The intent to launch ChannelInfoActivity
     */
    public static Intent createIntent(Context context,@NonNull String roomId,@NonNull String channelName, @NonNull String channelDescription,@NonNull boolean isMember) {
        Intent i = new Intent(context, ChannelInfoActivity.class);
        i.putExtra(ARG_ROOM_ID, roomId);
        i.putExtra(ARG_CHANNEL_DESCRIPTION, channelDescription);
        i.putExtra(ARG_CHANNEL_NAME, channelName);
        i.putExtra(ARG_IS_MEMBER,isMember);
        return i;
    }

    @Override
    protected Fragment onCreatePane() {
        // The fragment reads these values through getArguments, so the base activity must forward
        // the intent extras as fragment arguments.
        return new ChannelInfoFragment();
    }
}
