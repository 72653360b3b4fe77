/*
 * A Switch that recolors itself on each setChecked call, using the app's primary color for the
 * thumb and for the track when on, and gray for the track when off. When the switch is visible and
 * a room id has been set, each call also saves that room's notification setting and sends an
 * analytics metric. Before setRoomId is called, only the color changes.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import me.welretor.ChannelStateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/*
 Custom Switch class to handle color as per app theme
 */
public class CustomTopicNotificationSwitch extends Switch {

    /**
     * While null or empty, setChecked skips saving and tracking.
     */
    private String mRoomId;

    public CustomTopicNotificationSwitch(Context context) {
        super(context);
    }

    public CustomTopicNotificationSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTopicNotificationSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        changeColor(checked);
        // A hidden switch or one without a room id changes state locally only; nothing is saved or
        // tracked.
        if (getVisibility() == VISIBLE && StringUtils.isNotEmpty(mRoomId)) {
            ChannelStateManager.setNotificationSettingForRoomId(getContext(), mRoomId, checked);
            trackNotificationSwitchClick(checked);
        }
    }

    /**
     * The room id is parsed as an int, so a non-numeric id throws NumberFormatException here after
     * the setting has already been saved.
     */
    private void trackNotificationSwitchClick(boolean isChecked) {
        MetricBuilder.create()
                     .setMetricType("action")
                     .setIdentifier("chatButton")
                     .addMetadata("ChannelId", Integer.parseInt(mRoomId))
                     .addMetadata("Type", "notifications")
                     .addMetadata("ToggledTo", (isChecked ? "on" : "off"))
                     .track();
    }

    /**
     * Tints apply only on API 16 and up and while visible; MULTIPLY blends the color into the
     * drawable. A missing track or thumb drawable is logged rather than thrown.
     */
    private void changeColor(boolean checked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getVisibility() == VISIBLE) {
            int thumbColor = UIUtils.getPrimaryColor(getContext());
            int trackColor = checked ? UIUtils.getPrimaryColor(getContext()) : Color.GRAY;
            try {
                getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
                getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            }
        }
    }
}
