package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A social network's button on a profile. On one's own profile it links or unlinks the account
 * and is coloured while linked; on someone else's it shows only when they have an account there,
 * and opens it.
 */
public abstract class BaseSocialButton extends ImageButton implements View.OnClickListener {

    protected Context mContext;
    protected User mUser;

    public BaseSocialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setImageResource(getDrawableRes());
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setOnClickListener(this);
    }

    /**
     * The person's id on the network, or blank when they have none.
     */
    public abstract String getUserId();

    public abstract boolean isConnected();

    public abstract int getDrawableRes();

    public abstract void disconnectAccount();

    public abstract void connectAccount();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void viewProfile();

    public abstract String getNetworkTrackerConstant();

    public void setUser(User user) {
        mUser = user;
        updateView();
    }

    /**
     * Redraws the button from the person shown and the account's current state.
     */
    public void updateView() {
        if (mUser == null) {
            setVisibility(GONE);
        } else if (isOwnProfile()) {
            setVisibility(VISIBLE);
            showConnected(isConnected());
        } else {
            setVisibility(StringUtils.isNotBlank(getUserId()) ? VISIBLE : GONE);
            showConnected(true);
        }
    }

    public void showConnected(boolean connected) {
        int color = connected ? UIUtils.getPrimaryColor(mContext) : getResources().getColor(R.color.grey_color);
        setColorFilter(color);
    }

    @Override
    public void onClick(View v) {
        if (mUser == null) {
            return;
        }
        String type;
        if (!isOwnProfile()) {
            type = "view";
            viewProfile();
        } else if (isConnected()) {
            type = "disconnect";
            disconnectAccount();
        } else {
            type = "connect";
            connectAccount();
        }
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("socialButton")
                .addMetadata("View", "profile")
                .addMetadata("UserId", mUser.getUserId())
                .addMetadata("Network", getNetworkTrackerConstant())
                .addMetadata("Type", type)
                .track();
    }

    protected boolean isOwnProfile() {
        return mUser != null && Utils.isCurrentUser(mUser.getUserId(), mContext);
    }
}
