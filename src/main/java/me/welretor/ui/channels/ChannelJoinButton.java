/*
 * A styled button that is its own click listener for joining a topic channel. setChannelJoinButton
 * must be called first to store the room id and tracking type and to apply the tinted look. A tap
 * shows progress, asks the injected MessagingManager to join the room, and logs an action metric.
 * Progress is hidden again by the screens that handle the join event.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

public class ChannelJoinButton extends ColoredButton implements View.OnClickListener {

    /**
     * Filled by the application's injector in both constructors, so it is set before any click.
     */
    @Inject MessagingManager mChannelCache;
    private String mRoomId;
    private String mType;
    private Context mContext;
    private String mItemId;

    public ChannelJoinButton(Context context) {
        super(context);
        mContext = context;
        WelreTorApplication.getInstance().inject(this);
    }

    public ChannelJoinButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * Optional item id; it is added to the join metric only when non-empty.
     */
    public void setItemId(String itemId) {
        mItemId = itemId;
    }


    @Override
    public void onClick(View v) {

        // Before setChannelJoinButton runs, the room id is null and a tap does nothing. The id
        // must be numeric, or parseInt throws.
        if (StringUtils.isNotEmpty(mRoomId)) {
            showProgress();
            mChannelCache.joinTopicChannel(Integer.parseInt(mRoomId));
            trackJoinButton();
        }
    }

    /**
     * Sets roomId and sets up UI with color.
     * @param roomId
     */
    protected void setChannelJoinButton(String roomId,String type) {
        mRoomId = roomId;
        mType = type;
        setTypeFace(Typeface.create("sans-serif-light", Typeface.NORMAL));
        setTextAllCaps(false);
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.sender_rounded_text_view);
        // The rounded background is tinted with the app's primary colour, drawn over the
        // drawable's own pixels.
        backgroundDrawable.setColorFilter(UIUtils.getPrimaryColor(mContext), PorterDuff.Mode.SRC_ATOP);
        // The button itself is passed as the third argument, as an OnClickListener, next to the
        // join label and background.
        setData(mContext.getString(R.string.join_channel), backgroundDrawable, this);

    }

    private void trackJoinButton() {
        // Example: room "17" with type "infojoin" logs ChannelId 17 and Type infojoin, plus ItemId
        // only if one was set.
        MetricBuilder builder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("chatButton")
                .addMetadata("ChannelId", Integer.parseInt(mRoomId))
                .addMetadata("Type", mType);

        if (StringUtils.isNotEmpty(mItemId)) {
            builder.addMetadata("ItemId", mItemId);
        }
        builder.track();
    }
}
