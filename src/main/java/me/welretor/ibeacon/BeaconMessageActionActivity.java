package me.welretor.ibeacon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.util.RouteHelper;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Opened from a beacon message's notification: notes that it was opened and follows the
 * message's action link.
 */
public class BeaconMessageActionActivity extends Activity {

    private static final String ACTION_LINK = "actionLink";
    private static final String MESSAGE_ID = "messageId";
    private static final String BEACON = "beacon";

    public static Intent createIntent(Context context, String actionLink, String messageId, HashMap<String, Object> beaconTrackingObject) {
        Intent intent = new Intent(context, BeaconMessageActionActivity.class);
        intent.putExtra(ACTION_LINK, actionLink);
        intent.putExtra(MESSAGE_ID, messageId);
        intent.putExtra(BEACON, beaconTrackingObject);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        MetricBuilder.create().setMetricType("notification")
                .setIdentifier("beacon")
                .addMetadata("MessageId", intent.getStringExtra(MESSAGE_ID))
                .addMetadata("Beacon", intent.getSerializableExtra(BEACON))
                .addMetadata("State", "opened")
                .addMetadata("Source", "local")
                .track();
        String actionLink = intent.getStringExtra(ACTION_LINK);
        if (StringUtils.isNotBlank(actionLink)) {
            startActivity(RouteHelper.getIntentFromRoute(actionLink, this, null));
        }
        finish();
    }
}
