package me.welretor.ibeacon;

import android.content.Context;
import android.database.Cursor;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.model.BeaconMessage;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * Notifies once per beacon that comes in range: its scheduled message when one is active now,
 * otherwise the headcount prompt for the beacon's item.
 */
public class BeaconRangeNotifier implements RangeNotifier {

    private static final String MESSAGE_SELECTION = "beacon_messages.beacon_id = ? COLLATE NOCASE"
            + " AND beacon_messages.major_id = ? AND beacon_messages.minor_id = ?";

    private final Context mContext;
    private final Set<DDBeacon> mNotifiedBeacons = new HashSet<>();

    public BeaconRangeNotifier(Context context) {
        mContext = context;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        for (Beacon beacon : beacons) {
            DDBeacon ddBeacon = new DDBeacon(beacon);
            if (mNotifiedBeacons.add(ddBeacon)) {
                new BeaconNotificationManager(mContext).handleBeaconNotification(ddBeacon, findActiveMessage(ddBeacon));
            }
        }
    }

    private BeaconMessage findActiveMessage(DDBeacon ddBeacon) {
        Cursor cursor = mContext.getContentResolver().query(BeaconMessagesTable.CONTENT_URI, UtilCursor.IBeaconMessagesQuery.PROJECTION,
                MESSAGE_SELECTION, new String[] { ddBeacon.getUuid(), String.valueOf(ddBeacon.getMajor()), String.valueOf(ddBeacon.getMinor()) }, null);
        if (cursor == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            while (cursor.moveToNext()) {
                BeaconMessage message = new BeaconMessage(cursor);
                if (message.shouldProcessBeaconMessage(now)) {
                    return message;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
