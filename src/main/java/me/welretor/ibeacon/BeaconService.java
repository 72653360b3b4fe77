/*
 * Background service that watches for beacon regions and can also advertise this device as a
 * beacon. It runs only while the user is logged in, beacon notifications are on and Bluetooth is
 * available. On a full start it binds the beacon manager, reads the distinct UUIDs from the
 * beacon-messages table in the background, monitors one region per UUID, and rebuilds a
 * RegionBootstrap over all of them. Entering a region starts ranging, which delivers results to
 * the range notifier. An UPDATE_BEACON_REGION intent adds new UUIDs, then re-queries the table and
 * drops regions whose UUID is gone. mRegionList and mMonitorregionHashMap must always describe the
 * same regions. For exhibitors with the cloud setting on, it also advertises an iBeacon built from
 * the numeric user id.
 */
package me.welretor.ibeacon;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.dao.DDAsyncQueryHandler;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

@SuppressWarnings("ALL")
public class BeaconService extends Service implements BootstrapNotifier, BeaconConsumer {

    /*
     * UUID advertised by exhibitors. Must be all caps.
     */
    public static final String UUID = "51EA51F9-2455-49FE-B751-09C609C70633";

    public static final String UPDATE_BEACON_REGION = "updateBeaconRegion";
    public static final String BEACON_UUID_EXTRA = "beaconUUID";

    /**
     * Query tokens passed through the async query handler so its callback knows whether it should
     * add regions or prune stale ones.
     */
    public static final int ADD_UUIDS_TO_RANGING = 432;
    public static final int REMOVE_STALE_UUIDS_FROM_RANGING = 433;

    public static final long FOREGROUND_SCAN_PERIOD = 10000L;
    public static final long FOREGROUND_BETWEEN_SCAN_PERIOD = 30000L;
    public static final long BACKGROUND_SCAN_PERIOD = 10000L;
    public static final long BACKGROUND_BETWEEN_SCAN_PERIOD = 120000L;

    /**
     * iBeacon advertisement layout
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private static final String TAG = "WelreTorBeacon";
    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    private Context mContext;
    private RangeNotifier rangeNotifier;
    private BeaconTransmitter mBeaconTransmitter;
    /**
     * A single flag for all regions. Leaving any region clears it, even while others are still
     * occupied.
     */
    private boolean isInRegion;
    private RegionBootstrap regionBootstrap;

    private List<Region> mRegionList;

    /**
     * Never reset, so region ids keep rising across full restarts of setup.
     */
    private int mCount;
    /**
     * Maps each monitored UUID to its Region, so a UUID is monitored at most once and can be found
     * again to stop monitoring.
     */
    private HashMap<Identifier, Region> mMonitorregionHashMap;

    public BeaconService() {
        this.mContext = null;
        this.isInRegion = false;
        this.mMonitorregionHashMap = new HashMap<>();
    }

    public static Intent createIntent(Context context, ArrayList<String> beaconList, String action) {

        Intent i = new Intent(context, BeaconService.class);
        i.setAction(action);
        i.putStringArrayListExtra(BEACON_UUID_EXTRA, beaconList);
        return i;
    }

    /**
     * Returns the application context stored by onStartCommand, and null before the first start.
     * checkTransmitPrerequisites relies on it.
     */
    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    public void startBeaconScanning() {
        try {
            // Does nothing until didEnterRegion has set the flag and setup has created the region
            // list.
            if (isInRegion && mRegionList != null) {
                for (Region region : mRegionList)
                    beaconManager.startRangingBeaconsInRegion(region);
            }
        } catch (RemoteException ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        }
    }

    public void stopBeaconScanning() {
        try {
            if (beaconManager != null) {
                if (mRegionList != null) {
                    for (Region region : mRegionList)
                        beaconManager.stopRangingBeaconsInRegion(region);
                }
                // Unbinding after ranging stops detaches this consumer; onDestroy relies on it.
                beaconManager.unbind(this);
            }
        } catch (RemoteException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The application context outlives the service and is what the beacon manager, the
        // notifier and the StateManager checks all receive.
        mContext = this.getBaseContext();
        mContext = mContext.getApplicationContext();

        beaconManager = BeaconManager.getInstanceForApplication(mContext);

        if (!checkValidEnvironment(beaconManager)) {
            DDLog.e(TAG, "Stopping the beacon service");
            stopSelf();
        } else if (mRegionList != null && intent != null && intent.getAction() != null && intent.getAction().equals(BeaconService.UPDATE_BEACON_REGION)) {
            if (intent.getExtras() != null && intent.getExtras().get(BEACON_UUID_EXTRA) != null)
                addRegions(intent.getExtras().getStringArrayList(BeaconService.BEACON_UUID_EXTRA));
        } else {
            setupBeaconManager();
            // Any earlier advertisement is stopped before the prerequisites are checked again, so
            // a user who no longer qualifies stops transmitting.
            if (mBeaconTransmitter != null)
                mBeaconTransmitter.stopAdvertising();
            if (checkTransmitPrerequisites(beaconManager))
                startTransmitting();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onBeaconServiceConnect() {
        try {
            beaconManager.setRangeNotifier(rangeNotifier);
        } catch (Exception e) {
            DDLog.e(TAG, e.toString());
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        // This is called through the RegionBootstrap built in setupRegionBootStrap, which holds
        // this service as its notifier.
        isInRegion = true;

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException ex) {
            DDLog.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        isInRegion = false;

        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException ex) {
            DDLog.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void didDetermineStateForRegion(int inOrOut, Region region) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Won't be binding, so return null here.
    }

    @Override
    public void onDestroy() {
        stopBeaconScanning();
        if (mBeaconTransmitter != null)
            mBeaconTransmitter.stopAdvertising();
        WelreTorApplication.getInstance().setBeaconManager(null);
        super.onDestroy();
    }

    /**
     * Only UUIDs not already in the map get a new region. After that, a REMOVE query prunes
     * regions whose UUID has left the table, whatever the intent listed.
     */
    private void addRegions(List<String> beaconUUIDList) {
        for (String uuid : beaconUUIDList) {
            Identifier identifier = Identifier.parse(uuid);
            if (!mMonitorregionHashMap.containsKey(identifier))
                startScanningForBeaconsInRegion(identifier);
        }
        updateRanging(REMOVE_STALE_UUIDS_FROM_RANGING);
    }

    private void startTransmitting() {

        String exhibitorId = StateManager.getUserId(mContext);
        try {
            // A non-numeric user id throws here. It is logged, nothing is advertised, and
            // mBeaconTransmitter keeps its previous value.
            int id = Integer.parseInt(exhibitorId);
            int major = majorIdForExhibitor(id);
            int minor = minorIdForExhibitor(id);

            mBeaconTransmitter = new BeaconTransmitter(mContext, new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
            Beacon beacon = new Beacon.Builder()
                    .setId1(UUID)
                    .setId2(major + "")
                    .setId3(minor + "")
                    .setManufacturer(0)
                    .setTxPower(-59)
                    .setDataFields(Arrays.asList(new Long[]{0l}))
                    .build();
            mBeaconTransmitter.startAdvertising(beacon);
        } catch (NumberFormatException e) {
            DDLog.e(TAG, e.toString());
        }
    }

    /**
     * With the next method, this splits the id across major and minor. For example, 70000 gives
     * 70000 >> 16 = 1 as major and 70000 & 0xFFFF = 4464 as minor, and 1 * 65536 + 4464 rebuilds
     * 70000.
     */
    private int majorIdForExhibitor(int exhibitorId) {
        return exhibitorId >> 16;
    }

    private int minorIdForExhibitor(int id) {
        int mask = 0xFFFF;
        return id & mask;
    }

    private void setupBeaconManager() {

        // onBeaconServiceConnect hands this notifier to the manager, and bind may call it at once.
        rangeNotifier = new BeaconRangeNotifier(mContext);
        // The layout is added only while no consumer is bound, so a repeat setup while this
        // service is still bound does not append the same parser again.
        if (!beaconManager.isAnyConsumerBound()) {
            // Detect the iBeacon frame
            beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout(IBEACON_LAYOUT));
        }
        beaconManager.bind(this);

        beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);              // 10S on
        beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);    // 30S off
        beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);              // 10S on
        beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);    // 120S off

        backgroundPowerSaver = new BackgroundPowerSaver(mContext
        );
        // Fresh containers drop regions from an earlier setup. The ADD query then refills both of
        // them asynchronously, once the query completes.
        mRegionList = new ArrayList<>();
        mMonitorregionHashMap.clear();
        updateRanging(ADD_UUIDS_TO_RANGING);
        WelreTorApplication.getInstance().setBeaconManager(beaconManager);

    }

    /**
     * Every region matches only the UUID and leaves major and minor open, so any beacon carrying
     * that UUID is matched.
     */
    private void startScanningForBeaconsInRegion(Identifier identifier) {

        // The counter keeps region ids unique, e.g. "WelreTorBeacon0", "WelreTorBeacon1".
        Region region = new Region(TAG + mCount, identifier,
                null, null);
        mCount++;
        mRegionList.add(region);

        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            DDLog.e(TAG, e.toString());
        }
        mMonitorregionHashMap.put(identifier, region);
        // The bootstrap is rebuilt after each region, so once the last region is added it covers
        // the full list.
        setupRegionBootStrap();
    }

    private boolean checkValidEnvironment(BeaconManager beaconManager) {
        // Any exception, for example from the availability check, counts as an invalid
        // environment.
        boolean checkTransmitPrerequisites = false;
        try {
            if (StateManager.isLoggedIn(mContext) &&
                    StateManager.isBeaconNotificationEnabled(mContext) &&
                    beaconManager.checkAvailability())
                checkTransmitPrerequisites = true;
        } catch (Exception ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        }
        return checkTransmitPrerequisites;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean checkTransmitPrerequisites(BeaconManager beaconManager) {

        boolean isExhibitorAdvertisingEnabled = StateManager.isCurrentUserAnExhibitor(mContext) &&
                CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.EXHIBITOR_ADVERTISING_ENABLED);

        if (!isExhibitorAdvertisingEnabled) {
            DDLog.d(TAG, "User should not transmit iBeacon signal");
            return false;
        }
        //Check login, notification setting and bluetooth availability
        if (!checkValidEnvironment(beaconManager))
            return false;

        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // getBluetoothLeAdvertiser exists only from API 21. NoSuchMethodError is caught so
            // that older devices return false instead of crashing, and a null advertiser means the
            // hardware cannot advertise.
            BluetoothLeAdvertiser advertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
            if (advertiser != null)
                return true;
            else
                DDLog.e(TAG, "Bluetooth LE advertising is null, device probably isn't supported");
        } catch (NoSuchMethodError | Exception e) {
            DDLog.e(TAG, "Bluetooth LE advertising unavailable");
        }
        return false;
    }

    private void updateRanging(int operation) {

        DDAsyncQueryHandler handler = new DDAsyncQueryHandler(this, new DDAsyncQueryHandler.AsyncQueryCallBack() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The cursor is always closed inside getUUIDSFromCursor, and a null cursor yields
                // an empty list.
                List<Identifier> uuidList = getUUIDSFromCursor(cursor);
                if (token == ADD_UUIDS_TO_RANGING) {
                    for (Identifier uuid : uuidList) {
                        startScanningForBeaconsInRegion(uuid);
                    }
                } else if (token == REMOVE_STALE_UUIDS_FROM_RANGING) {
                    // Stale entries are removed through the key-set iterator, which updates the
                    // map without a ConcurrentModificationException. With an empty uuidList, every
                    // monitored region is removed.
                    Iterator<Identifier> iterator = mMonitorregionHashMap.keySet().iterator();
                    removeleStaleUUidsFromRanging(uuidList, iterator);
                    setupRegionBootStrap();
                }
            }

            @Override
            public void onInsertComplete(int token, Object cookie, Uri uri) {

            }

            private void removeleStaleUUidsFromRanging(List<Identifier> uuidList, Iterator<Identifier> iterator) {
                while (iterator.hasNext()) {
                    Identifier identifier = iterator.next();
                    if (!uuidList.contains(identifier)) {
                        try {
                            Region region = mMonitorregionHashMap.get(identifier);
                            // If stopping throws, the map and list entries stay, so the UUID is
                            // tried again on the next prune.
                            beaconManager.stopMonitoringBeaconsInRegion(region);
                            mRegionList.remove(region);
                            iterator.remove();
                        } catch (Exception ex) {
                            DDLog.e(TAG, ex.toString());
                        }
                    }
                }
            }
        });

        handler.startQuery(operation, null, BeaconMessagesTable.buildBeaconMesssageUniqueUUIDUri(),
                UtilCursor.IBeaconMessagesUUIDQuery.PROJECTION, null, null, null);
    }

    private void setupRegionBootStrap() {
        // The old bootstrap is disabled first, so only one bootstrap delivers region callbacks for
        // the current list.
        if (regionBootstrap != null)
            regionBootstrap.disable();
        regionBootstrap = new RegionBootstrap(this, mRegionList);
    }

    private List<Identifier> getUUIDSFromCursor(Cursor cursor) {
        List<Identifier> uuidSet = new ArrayList<>();
        try{
            if(cursor != null && cursor.moveToFirst()){
                do{
                    // UUIDs are upper-cased before parsing. If any row fails, the rows read before
                    // it are still returned, and the cursor is closed in every case.
                    uuidSet.add(Identifier.parse(cursor.getString(0).toUpperCase()));
                }

                while(cursor.moveToNext());

            }

        }
        catch (Exception ex){
            DDLog.e(DDLog.DEFAULT_TAG,ex.toString(),ex);
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return uuidSet;
    }

}
