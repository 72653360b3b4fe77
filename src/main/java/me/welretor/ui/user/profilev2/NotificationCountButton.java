/*
 * Builds a bell button whose badge shows a notification count. setup fills in the count and the
 * tracking name, and a click opens NotificationFragment in the root container and records an
 * action metric. The constructor calls setup with zero, so the badge stays hidden until a real
 * count is given.
 */
package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.notifications.NotificationFragment;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;

/**
 * The action bar button of one's own profile: a bell with the number of new notifications, which
 * opens the notifications.
 */
public class NotificationCountButton extends FrameLayout implements View.OnClickListener {

    private TextView mCountView;
    private int mCount;
    private String mTrackerConst;

    public NotificationCountButton(Context context) {
        super(context);
        inflate(context, R.layout.notification_count_button, this);
        mCountView = (TextView) findViewById(R.id.notification_count_text);
        // The badge background takes the app's primary colour.
        mCountView.setBackgroundColor(UIUtils.getPrimaryColor(context));
        setOnClickListener(this);
        setup(0, null);
    }

    public void setup(int count, String trackerConst) {
        mCount = count;
        mTrackerConst = trackerConst;
        mCountView.setText(String.valueOf(count));
        // A count of zero or below hides the badge; a count of 3 shows "3".
        mCountView.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // Navigation happens only when the host is a FragmentActivity, and the transaction goes on
        // the back stack so that back returns here. The metric is tracked either way, with View
        // left null until setup gives a tracker name.
        if (getContext() instanceof FragmentActivity) {
            ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_container, NotificationFragment.getInstance(mCount), BaseFragment.MAIN_FRAGMENT_TAG)
                    .addToBackStack(BaseFragment.MAIN_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("notificationButton")
                .addMetadata("View", mTrackerConst)
                .addMetadata("Count", mCount)
                .track();
    }
}
