/*
 * Shows a channel's name, description and notification row, using the ARG_ keys from
 * ChannelInfoActivity read out of its fragment arguments. The membership flag chooses the layout
 * of the row. A member gets a switch for per-room notifications; a non-member gets a join button.
 * The fragment listens on the default EventBus from onCreate to onDestroy. A join result hides the
 * button's progress and either shows an error toast or rebuilds the row in member form. The
 * options menu has a dismiss item that finishes the hosting activity.
 */
package me.welretor.ui.channels;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import me.welretor.ChannelStateManager;
import me.welretor.R;
import me.welretor.events.ChannelEvents;
import me.welretor.ui.BaseFragment;

public class ChannelInfoFragment extends BaseFragment {

    @InjectView(R.id.topic_description_textview) protected TextView mTopicDescText;
    @InjectView(R.id.topic_name_textview) protected TextView mTopicNameText;
    @InjectView (R.id.topic_info_join_button) protected ChannelJoinButton mJoinButton;
    @InjectView(R.id.channel_notification_switch) protected CustomTopicNotificationSwitch mNotificationSwitch;
    @InjectView(R.id.mute_notification_textview) protected TextView mNotificationTextView;
    /**
     * The room id is read once in onCreateView and then handed to the notification switch or the
     * join button.
     */
    private String mRoomId;
    /**
     * Font family used for the member form of the notification text; the non-member form uses the
     * light variant.
     */
    public static final String SANS_SERIF = "sans-serif";

    /**
     *  Updates the UI once the join request for the channel has finished
     */
    public void onEvent(ChannelEvents.TopicChannelJoinEvent topicChannelJoinEvent) {
        // Progress is hidden for both outcomes, so a failed join leaves the button usable again.
        mJoinButton.hideProgress();
        if(!topicChannelJoinEvent.isSuccess()){
            Toast.makeText(getActivity(), R.string.channel_join_error_message, Toast.LENGTH_LONG).show();
        }
        else{
            // A successful join rebuilds the row exactly as when the screen opens for a member.
            setUpNotificationView(true);
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the unregister in onDestroy, so join events are delivered
        // while the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.topic_channel_info_card_view, container, false);
        ButterKnife.inject(this, rootView);

        // The fragment needs an arguments bundle; the name and description are shown as stored
        // under their keys.
        Bundle topicInfoBundle = getArguments();

        mTopicNameText.setText(topicInfoBundle.getString(ChannelInfoActivity.ARG_CHANNEL_NAME));
        mTopicDescText.setText(topicInfoBundle.getString(ChannelInfoActivity.ARG_CHANNEL_DESCRIPTION));
        mRoomId = getArguments().getString(ChannelInfoActivity.ARG_ROOM_ID);

        // Bundle.getBoolean gives false when the key is absent, so missing membership data shows
        // the join form.
        setUpNotificationView(topicInfoBundle.getBoolean(ChannelInfoActivity.ARG_IS_MEMBER));
        getFlockActionBar().setTitle(R.string.channel_details);

        // Without this the dismiss item from channel_info_menu would not be added to the action
        // bar.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.channel_info_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Dismiss closes the whole hosting activity, not just this fragment.
            case R.id.menu_channel_info_dismiss:
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * Sets up notification view depending on room membership
     * @param isMember  if the user has already joined this room
     */
    private void setUpNotificationView(boolean isMember) {
        // The existing layout params are changed in place, so the LEFT_OF rule set below moves the
        // text on the next layout.
        RelativeLayout.LayoutParams notificationTextViewLayoutParams = (RelativeLayout.LayoutParams) mNotificationTextView.getLayoutParams();

        if (isMember) {
            mNotificationSwitch.setRoomId(mRoomId);
            mNotificationSwitch.setVisibility(View.VISIBLE);
            mNotificationTextView.setText(getActivity().getString(R.string.channel_notifications));
            mJoinButton.setVisibility(View.GONE);
            // The switch starts from the notification setting saved for this room in
            // ChannelStateManager.
            mNotificationSwitch.setChecked(ChannelStateManager.getNotificationSettingForRoomid(getActivity(), mRoomId));
            mNotificationTextView.setTypeface(Typeface.create(SANS_SERIF,Typeface.NORMAL));
            // addRule with the same verb replaces the earlier anchor. After a join, the text moves
            // from beside the join button to beside the switch.
            notificationTextViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.channel_notification_switch);
            mNotificationTextView.setTextSize(16.0F);
        }
        else {
            mNotificationTextView.setText(getActivity().getString(R.string.channel_info_join_text));
            mNotificationTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            mNotificationTextView.setTextSize(14.0F);
            mJoinButton.setVisibility(View.VISIBLE);
            notificationTextViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.topic_info_join_button);
            // "infojoin" becomes the Type metadata that ChannelJoinButton reports when this button
            // is tapped.
            mJoinButton.setChannelJoinButton(mRoomId,"infojoin");
        }
    }

}
