/*
 * Shows the channel room list layout with a floating action button that opens the attendee list to
 * start a new chat. onCreateView turns the fragment's arguments into an intent, and
 * onActivityCreated reads its TITLE extra for the action bar title.
 */
package me.welretor.ui.channels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnykov.fab.FloatingActionButton;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.util.UIUtils;

public class ChannelsRoomFragment extends BaseFragment {

    private Intent intent;
    private FloatingActionButton mFloatingActionButton;
    /**
     * Set in onAttach, which runs before onCreateView, so it is ready when the button is styled.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in a field because onActivityCreated runs later and reads the title from it.
        intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
        View v = inflater.inflate(R.layout.channels_room_list_layout, container, false);
        setupFloatingActionButton(v, mContext);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // sets the title to the one stored in the intent if it exists or Messages if not
        String title = intent.hasExtra("TITLE") ? intent.getStringExtra("TITLE") : getResources().getString(R.string.messages);
        setActionBarTitle(title);
    }

    private void setupFloatingActionButton(View v, final Context context)
    {
        mFloatingActionButton = (FloatingActionButton) v.findViewById(R.id.button_floating_action);
        mFloatingActionButton.setColorNormal(UIUtils.getPrimaryColor(context));
        // The pressed color is the primary color darkened through HSB with factor 0.9, and the
        // ripple uses the accent color. The icon is tinted white to stand out on the colored
        // button.
        mFloatingActionButton.setColorPressed(UIUtils.getDarkerPrimaryColorWithHSB(context, 0.9f));
        mFloatingActionButton.setColorRipple(UIUtils.getAccentColor(context));
        Utils.tintDrawable(mFloatingActionButton.getDrawable(),  Color.WHITE);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The tap is tracked before the attendee list activity starts.
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("addChatButton")
                    .addMetadata("View", "chat")
                    .track();
            Intent intent = ChannelsAttendeeListActivity.createIntent(context);
            startActivity(intent);
            }
        });
    }
}
