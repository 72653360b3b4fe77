package me.welretor.ibeacon;

import org.altbeacon.beacon.Beacon;

import java.util.HashMap;

/**
 * A beacon in range, by UUID, major and minor. The app's own beacons carry an item id split over
 * major (upper 16 bits) and minor (lower 16 bits), as BeaconService transmits them.
 */
public class DDBeacon {

    private final String mUuid;
    private final int mMajor;
    private final int mMinor;

    public DDBeacon(Beacon beacon) {
        mUuid = beacon.getId1().toString();
        mMajor = beacon.getId2().toInt();
        mMinor = beacon.getId3().toInt();
    }

    public String getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getBeaconItemId() {
        return String.valueOf((mMajor << 16) | mMinor);
    }

    /**
     * The beacon as the metrics and the notification's screen report it.
     */
    public HashMap<String, Object> getBeaconTrackingObject() {
        HashMap<String, Object> tracking = new HashMap<>();
        tracking.put("Uuid", mUuid);
        tracking.put("Major", mMajor);
        tracking.put("Minor", mMinor);
        return tracking;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DDBeacon)) {
            return false;
        }
        DDBeacon other = (DDBeacon) o;
        return mUuid.equalsIgnoreCase(other.mUuid) && mMajor == other.mMajor && mMinor == other.mMinor;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * mUuid.toLowerCase(java.util.Locale.US).hashCode() + mMajor) + mMinor;
    }
}
