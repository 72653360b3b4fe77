/*
 * Fills the profile header from a User and wires its buttons: edit opens the profile editor,
 * Facebook opens or closes a read session through a FacebookSessionManager, and LinkedIn opens the
 * importer. The Twitter button is a TwitterSocialButton that draws itself. Facebook results come
 * back through updateUIState, which keeps mIsFacebookConnected in step with the button colour. The
 * host must forward onActivityResult here and pair registerNetworkStateReceiver with
 * unRegisterNetworkStateReceiver. While the receiver is registered, connectivity changes enable or
 * disable all four buttons.
 */
package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.social.FacebookSessionManager;
import me.welretor.ui.channels.NetworkStateReceiver;
import me.welretor.ui.linkedinprofileimporter.LinkedInProfileActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Top of a profile: the person's picture, name and title, and their social networks. On one's own
 * profile it also edits the profile and links Facebook, Twitter and LinkedIn; linking needs the
 * network, so those buttons are off while offline.
 */
public class ProfileHeroShotView extends FrameLayout implements NetworkStateReceiver.NetworkChangeEventListener, FacebookSessionManager.FacebookCallback {

    private CircularPersonView mUserImage;
    private TextView mNameView;
    private TextView mTitleView;
    private Button mEditButton;
    private ImageButton mFacebookButton;
    private TwitterSocialButton mTwitterButton;
    private ImageButton mLinkedinButton;

    private Context mContext;
    private User mUser;
    /**
     * Decides what a Facebook click does; it is set only through setFacebookButtonEnabled.
     */
    private boolean mIsFacebookConnected;
    private NetworkStateReceiver mNetworkStateReceiver;
    private FacebookSessionManager mFacebookSessionManager;

    public ProfileHeroShotView(Context context) {
        this(context, null);
    }

    public ProfileHeroShotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflate(context, R.layout.profile_hero_shot, this);
        mUserImage = (CircularPersonView) findViewById(R.id.profile_hero_user_image);
        mNameView = (TextView) findViewById(R.id.profile_hero_name);
        mTitleView = (TextView) findViewById(R.id.profile_hero_title);
        mEditButton = (Button) findViewById(R.id.profile_hero_edit_button);
        mFacebookButton = (ImageButton) findViewById(R.id.profile_hero_facebook_button);
        mTwitterButton = (TwitterSocialButton) findViewById(R.id.profile_hero_twitter_button);
        mLinkedinButton = (ImageButton) findViewById(R.id.profile_hero_linkedin_button);

        // This view is the manager's callback, so session changes arrive in updateUIState.
        mFacebookSessionManager = new FacebookSessionManager(context, this);
        mFacebookSessionManager.setFromProfile(true);

        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(ProfileFillerActivity.createIntent(mContext));
                trackAction("editProfile");
            }
        });
        mFacebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A linked account is closed, and otherwise a read session is opened. The
                // connected state and colour change only when the manager reports back.
                if (mIsFacebookConnected) {
                    mFacebookSessionManager.closeSession(true);
                } else {
                    mFacebookSessionManager.openSessionForRead();
                }
                trackAction("facebook");
            }
        });
        mLinkedinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the importer whether or not LinkedIn is already linked.
                mContext.startActivity(new Intent(mContext, LinkedInProfileActivity.class));
                trackAction("linkedIn");
            }
        });
    }

    public void setUser(User user) {
        mUser = user;
        mUserImage.setUserData(user, 1, "profile");
        mNameView.setText(user.getName());
        String title = user.getTitle();
        // Title and company are joined as "CTO, Acme". A blank title gives just the company, and a
        // blank company leaves the title as it was.
        if (StringUtils.isNotBlank(user.getCompany())) {
            title = StringUtils.isNotBlank(title) ? title + ", " + user.getCompany() : user.getCompany();
        }
        mTitleView.setText(title);
        // The Twitter button decides its own visibility and colour from the user.
        mTwitterButton.setUser(user);

        boolean isOwnProfile = Utils.isCurrentUser(user.getUserId(), mContext);
        mEditButton.setVisibility(isOwnProfile ? VISIBLE : GONE);
        mFacebookButton.setVisibility(isOwnProfile ? VISIBLE : GONE);
        mLinkedinButton.setVisibility(isOwnProfile ? VISIBLE : GONE);
        // The colours are set even when these buttons are hidden on someone else's profile.
        setFacebookButtonEnabled(user.isOAuthConnectedToFacebook());
        setLinkedinButtonEnabled(StringUtils.isNotEmpty(user.getLinkedInId()));
    }

    public void setFacebookButtonEnabled(boolean enabled) {
        mIsFacebookConnected = enabled;
        mFacebookButton.setColorFilter(getConnectedColor(enabled));
    }

    public void setTwitterButtonEnabled(boolean enabled) {
        mTwitterButton.showConnected(enabled);
    }

    public void setLinkedinButtonEnabled(boolean enabled) {
        mLinkedinButton.setColorFilter(getConnectedColor(enabled));
    }

    /**
     * Whether most of the picture is on screen; the profile shows the small picture in the action
     * bar once it is not.
     */
    public boolean isHeroShotImageVisible() {
        Rect visible = new Rect();
        // Half the picture is enough: with a height of 200, 100 visible pixels return true and 99
        // return false. A picture that is entirely off screen fails getLocalVisibleRect.
        return mUserImage.getLocalVisibleRect(visible) && visible.height() * 2 >= mUserImage.getHeight();
    }

    public void registerNetworkStateReceiver() {
        // The null check means repeated calls register only one receiver.
        if (mNetworkStateReceiver == null) {
            mNetworkStateReceiver = new NetworkStateReceiver(this);
            mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void unRegisterNetworkStateReceiver() {
        // A second call does nothing, because the field is cleared after unregistering.
        if (mNetworkStateReceiver != null) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
    }

    public void unRegisterFBCallback() {
        mFacebookSessionManager.clearFacebookSM();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mTwitterButton.onActivityResult(requestCode, resultCode, data);
        // Both the Twitter button and the Facebook manager receive every result passed in.
        mFacebookSessionManager.updateSessionData(requestCode, resultCode, data);
    }

    @Override
    public void onReceive(boolean isConnected) {
        mEditButton.setEnabled(isConnected);
        mFacebookButton.setEnabled(isConnected);
        mTwitterButton.setEnabled(isConnected);
        mLinkedinButton.setEnabled(isConnected);
    }

    @Override
    public void updateUIState(FacebookSessionManager.FacebookState code) {
        // Only grant and revoke change the button; every other state is ignored.
        if (code == FacebookSessionManager.FacebookState.READ_PERM_GRANTED) {
            setFacebookButtonEnabled(true);
        } else if (code == FacebookSessionManager.FacebookState.READ_PERM_REVOKED) {
            setFacebookButtonEnabled(false);
        }
    }

    @Override
    public void updateFacebookUserId(String fbid) {
    }

    private int getConnectedColor(boolean connected) {
        // Same colours as BaseSocialButton.showConnected, so the Facebook and LinkedIn buttons
        // match the Twitter one.
        return connected ? UIUtils.getPrimaryColor(mContext) : getResources().getColor(R.color.grey_color);
    }

    private void trackAction(String type) {
        // The user id is null when a click comes before setUser.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("profileHeroButton")
                .addMetadata("View", "profile")
                .addMetadata("UserId", mUser != null ? mUser.getUserId() : null)
                .addMetadata("Type", type)
                .track();
    }
}
