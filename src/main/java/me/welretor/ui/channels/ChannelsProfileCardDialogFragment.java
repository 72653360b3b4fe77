/*
 * Shows a dialog card for one user, whose id is passed to createInstance, with name, company,
 * title and photo read from the local user table through a cursor loader. onCreateDialog inflates
 * the layout, injects the views and the messaging and job managers, wires the buttons and starts
 * the loader. onLoadFinished then builds a User and fills the card. Follow and block state live in
 * mIsFollowing and mIsBlocked: they are read from the user-context cache and the messaging manager
 * on resume, flipped locally on each tap, and pushed to the buttons by the two update methods.
 * Each tap also tracks a metric, with ItemId added when one was set.
 */
package me.welretor.ui.channels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Calendar;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class ChannelsProfileCardDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, UserContextCacheListener {

    public static final String FRAGMENT_TAG = "profile_view_dialog";
    public static final String ROOM_ID = "room_id";
    public static final String IS_FROM_DM = "isfromdm";
    /**
     * Fixed id for the single profile loader. loadUserData restarts it, so each new dialog
     * replaces the earlier query rather than adding another.
     */
    private static final int USER_PROFILE_LOADER = 1957;
    public static final String USER_ID = "user_id";

    @InjectView(R.id.follow_button_image)
    ImageView mFollowButtonImage;

    @InjectView(R.id.follow)
    android.widget.LinearLayout mFollowButton;

    @InjectView(R.id.follow_button_text)
    TextView mFollowButtonTV;

    @InjectView(R.id.block_button_image)
    ImageView mBlockButtonImage;

    @InjectView(R.id.block_button_text)
    TextView mBlockButtonTV;

    @InjectView(R.id.block)
    LinearLayout mBlockButton;

    @InjectView(R.id.chat)
    LinearLayout mChatButton;

    @InjectView(R.id.chat_button_image)
    ImageView mChatButtonImage;

    @InjectView(R.id.chat_button_text)
    TextView mChatButtonTV;

    @InjectView(R.id.profile_pic)
    CircularPersonView mProfilePhotoImageView;

    @InjectView(R.id.profile_name)
    TextView mProfileNameTV;

    @InjectView(R.id.profile_company)
    TextView mProfileCompanyTV;

    @InjectView(R.id.profile_title)
    TextView mProfileTitleTV;

    @InjectView(R.id.cancel)
    ImageView mCancel;

    /**
     * onResume and onLoadFinished both read block state from this manager, so the injection in
     * onCreateDialog has to happen before either runs.
     */
    @Inject
    MessagingManager mMessagingManager;

    @Inject
    ApiJobManager mApiJobManager;

    private String mUserId;
    private User mUser;

    private int mRoomId;
    private boolean mIsFromDM;

    private boolean mIsFollowing;
    private boolean mIsBlocked;

    /**
     * Created with the fragment, so its posts run on the thread that built it, normally the main
     * thread.
     */
    private Handler mHandler = new Handler();
    private View mPersonDetailsView;
    /**
     * Optional id added as ItemId metadata to every metric this dialog tracks. An empty or null
     * value leaves it out.
     */
    private String mItemId;

    /**
     * The arguments go into the fragment's Bundle so the platform can restore them when it
     * recreates the fragment. onCreate reads them back into fields.
     */
    public static ChannelsProfileCardDialogFragment createInstance(String userId, int roomId, boolean isFromDM) {
        ChannelsProfileCardDialogFragment chatProfileViewDialogFragment = new ChannelsProfileCardDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(USER_ID, userId);
        bundle.putInt(ROOM_ID, roomId);
        bundle.putBoolean(IS_FROM_DM, isFromDM);
        chatProfileViewDialogFragment.setArguments(bundle);
        return chatProfileViewDialogFragment;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    @Override
    public void userContextCacheUpdated() {
        // Only a change in follow state triggers a redraw, so repeated cache updates with the same
        // value leave the button alone.
        boolean isFollowing = UserContextCacheImpl.getInstance().isFollowing(mUserId);
        if (mIsFollowing != isFollowing) {
            mIsFollowing = isFollowing;
            updateFollowButtonUI();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        this.mUserId = arguments.getString(USER_ID);
        this.mRoomId = arguments.getInt(ROOM_ID);
        // A missing IS_FROM_DM argument defaults to true, and then the chat button only closes the
        // dialog.
        this.mIsFromDM = arguments.getBoolean(IS_FROM_DM, true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries by mUserId, so onCreate must have read the arguments before loadUserData runs.
        return new CursorLoader(getActivity(), UserTable.buildGetByUserId(mUserId), UtilCursor.IChannelUserDetailsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty result leaves the card unfilled and mUser null. In that case the chat button
        // dismisses the dialog instead of opening a chat.
        if (data != null && data.moveToFirst()) {
            mUser = User.createChannelProfileCardCursor(data);
            // Block state is read again here, using the id from the loaded row on top of the read
            // in onResume. Only a blocked result changes the button.
            if (mMessagingManager.isUserBlocked(mUser.getUserId())) {
                mIsBlocked = true;
                updateBlockButtonUI();
            }
            // The card is filled only while the fragment is attached. Posting to mHandler runs the
            // fill on a later pass of the thread's message loop rather than inside the loader
            // callback.
            if (isAdded()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initializeUserData(mUser);
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both states are reloaded on every resume, so changes made elsewhere while the dialog was
        // hidden appear here.
        mIsFollowing = UserContextCacheImpl.getInstance().isFollowing(mUserId);
        updateFollowButtonUI();
        this.mIsBlocked = mMessagingManager.isUserBlocked(mUserId);
        updateBlockButtonUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mPersonDetailsView = getActivity().getLayoutInflater().inflate(R.layout.channels_profile_card_view_dialog_fragment, null);
        // The views are bound before any listener or color below is set, because every view field
        // used there comes from this inflated layout.
        ButterKnife.inject(this, mPersonDetailsView);
        WelreTorApplication.getInstance().inject(this);
        builder.setView(mPersonDetailsView);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
                MetricBuilder metricBuilder = MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("chatProfileButton")
                        .addMetadata("ChannelId", mRoomId)
                        .addMetadata("UserId", mUserId)
                        .addMetadata("Type", "cancelX");
                setItemIdMetric(metricBuilder);
                metricBuilder.track();
            }
        });

        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFollowButtonClick();
            }
        });

        mChatButtonTV.setTextColor(getResources().getColor(R.color.material_color_accent));
        Utils.tintDrawable(mChatButtonImage.getDrawable(), getResources().getColor(R.color.material_color_accent));
        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricBuilder metricBuilder = MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("chatProfileButton")
                        .addMetadata("ChannelId", mRoomId)
                        .addMetadata("UserId", mUserId)
                        .addMetadata("Type", "messageCompose");
                setItemIdMetric(metricBuilder);
                metricBuilder.track();
                // Opening a new direct chat needs the loaded user. When the card was opened from a
                // direct message, or the user has not loaded yet, the tap only closes the dialog.
                if (!mIsFromDM && mUser != null) {
                    Intent intent = MessagingActivity.createIntentDirectMessaging(WelreTorApplication.getInstance(), "", 0, mUser);
                    startActivity(intent);
                } else {
                    dismiss();
                }
            }
        });

        mBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBlockButtonClick();
            }
        });

        mProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProfileDetail();
            }
        });
        loadUserData();
        return dialog;
    }

    private void loadUserData() {
        // restartLoader drops any earlier result for this id and queries again, so the card shows
        // the current row.
        getLoaderManager().restartLoader(USER_PROFILE_LOADER, null, this);
    }

    private void launchProfileDetail() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("profilePictureButton")
                .addMetadata("View", "chat")
                .addMetadata("UserId", mUserId);
        setItemIdMetric(metricBuilder);
        metricBuilder.track();

        Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(mUserId, getActivity());
        startActivity(intent);
    }

    private void handleBlockButtonClick() {

        // The record is stamped with the current time and built before the branch, so the unblock
        // and block paths pass the same kind of record to the manager.
        final ChannelBlockedUser blockedUser = new ChannelBlockedUser(mUserId, Calendar.getInstance().getTime());

        // Unblocking happens at once without a prompt, while blocking first asks for confirmation.
        if (mIsBlocked) {
            mMessagingManager.removeBlockedUser(blockedUser);
            mIsBlocked = !mIsBlocked;
            updateBlockButtonUI();
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), 0);
            alertDialogBuilder.setTitle(R.string.block_dialog_title);
            alertDialogBuilder
                    .setMessage(R.string.block_dialog_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mMessagingManager.addBlockedUser(blockedUser);
                            // The state flips only on confirm, so cancelling leaves mIsBlocked and
                            // the button unchanged.
                            mIsBlocked = !mIsBlocked;
                            updateBlockButtonUI();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The negative button shows this profile dialog again through
                            // getDialog().
                            getDialog().show();
                        }
                    });

            AlertDialog block_dialog = alertDialogBuilder.create();
            block_dialog.show();

            // This metric is tracked as soon as the confirmation opens, before the user chooses,
            // and it is tagged "mute" whichever button is pressed.
            MetricBuilder metricBuilder = MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("chatProfileButton")
                    .addMetadata("ChannelId", mRoomId)
                    .addMetadata("UserId", mUserId)
                    .addMetadata("Type", "mute");
            setItemIdMetric(metricBuilder);
            metricBuilder.track();

        }


    }

    private void handleFollowButtonClick() {
        // The same FollowerJob is queued for follow and unfollow. The local flag flips at once
        // without waiting for the job, and the metric reports the new state: a tap while not
        // following records "on".
        mApiJobManager.addJobInBackground(new FollowerJob(mUserId));
        mIsFollowing = !mIsFollowing;
        String toggledTo = mIsFollowing ? "on" : "off";
        MetricBuilder metricBuilder= MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("followButton")
                .addMetadata("View","chat")
                .addMetadata("UserId", mUserId)
                .addMetadata("ToggledTo", toggledTo);
        setItemIdMetric(metricBuilder);
        metricBuilder.track();
        updateFollowButtonUI();
    }

    private void updateFollowButtonUI(){
        // Following uses the primary color and the following icon. Not following uses the accent
        // color and the follow icon. The tint is applied after the drawable is set, so it lands on
        // the new icon.
        if (mIsFollowing) {
            int accentColor = UIUtils.getPrimaryColor(getActivity());
            mFollowButtonTV.setTextColor(accentColor);
            mFollowButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.channel_following));
            Utils.tintDrawable(mFollowButtonImage.getDrawable(), accentColor);
        } else {
            mFollowButtonTV.setTextColor(getResources().getColor(R.color.material_color_accent));
            mFollowButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.channel_follow));
            Utils.tintDrawable(mFollowButtonImage.getDrawable(), getResources().getColor(R.color.material_color_accent));
        }
    }

    private void updateBlockButtonUI() {
        // Blocked shows the blocked text, with text and icon in red. Otherwise the block text and
        // icon use the accent color.
        if (mIsBlocked) {
            mBlockButtonTV.setText(R.string.blocked);
            mBlockButtonTV.setTextColor(Color.RED);
            Utils.tintDrawable(mBlockButtonImage.getDrawable(), Color.RED);
        } else {
            mBlockButtonTV.setText(R.string.block);
            mBlockButtonTV.setTextColor(getResources().getColor(R.color.material_color_accent));
            Utils.tintDrawable(mBlockButtonImage.getDrawable(), getResources().getColor(R.color.material_color_accent));
        }
    }

    private void initializeUserData(User user) {
        // Nothing is filled before the dialog layout has been inflated.
        if (mPersonDetailsView != null) {
            if (this.mProfileNameTV != null) {
                this.mProfileNameTV.setText(user.createUserViewName());
            }
            // A blank company or title hides its line rather than leaving an empty gap.
            if (this.mProfileCompanyTV != null && !StringUtils.isBlank(user.getCompany())) {
                this.mProfileCompanyTV.setText(user.getCompany());
            } else {
                this.mProfileCompanyTV.setVisibility(View.GONE);
            }
            if (this.mProfileTitleTV != null && !StringUtils.isBlank(user.getTitle())) {
                this.mProfileTitleTV.setText(user.getTitle());
            } else {
                this.mProfileTitleTV.setVisibility(View.GONE);
            }
            if (this.mProfilePhotoImageView != null) {
                this.mProfilePhotoImageView.setUserData(user, 1, null);
            }
        }
    }

    private void setItemIdMetric(MetricBuilder metricBuilder) {
        if(StringUtils.isNotEmpty(mItemId))
        {
            metricBuilder.addMetadata("ItemId", mItemId);
        }
    }
}
