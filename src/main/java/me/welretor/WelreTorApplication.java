package me.welretor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import dagger.ObjectGraph;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.welretor.api.ApiDoNotCallManager;
import me.welretor.api.ServerApi;
import me.welretor.api.ServiceFactory;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.crashmanager.CrashManager;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.module.Modules;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.offline.CacheBoundService;
import me.welretor.util.offline.LeadTaskQueueHelper;
import me.welretor.util.offline.NetworkConnectivityManager;

import org.altbeacon.beacon.BeaconManager;
import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The application: sets up the EventBus, crash reporting, the network watcher and the Dagger
 * graph of module/Modules (which holds the job manager and the server's services), and reads the
 * app's settings from the properties asset.
 */
public class WelreTorApplication extends Application {

    /**
     * The asset with the server's address and the keys of the outside services.
     */
    public static final String PROPERTY_FILE = "welretor.properties";

    private static WelreTorApplication sInstance;

    private final Properties mProperties = new Properties();
    private ObjectGraph mObjectGraph;
    private NetworkConnectivityManager mConnectivityManager;
    private ApiDoNotCallManager mApiDoNotCallManager;
    private BeaconManager mBeaconManager;
    private boolean mLoggedOut;
    private boolean mEventChanged;

    public static WelreTorApplication getInstance() {
        return sInstance;
    }

    public static User getUser(Context context) {
        return StateManager.getUser(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        try {
            EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();
        } catch (EventBusException e) {
            // An earlier application in this process installed it already.
            DDLog.d(DDLog.DEFAULT_TAG, e.getMessage());
        }
        registerActivityLifecycleCallbacks(new ActivityLifeCycleHandler());
        loadProperties();
        new CrashManager().init(this, CrashManager.CRASH_SYSTEM.SENTRY);
        mConnectivityManager = new NetworkConnectivityManager(this);
        mApiDoNotCallManager = new ApiDoNotCallManager();
        initialize();
    }

    private void loadProperties() {
        InputStream in = null;
        try {
            in = getAssets().open(PROPERTY_FILE);
            mProperties.load(in);
        } catch (IOException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds the object graph and hands the server's services to ServerApi; run again when the
     * user has picked another event.
     */
    public void initialize() {
        mObjectGraph = ObjectGraph.create(Modules.list(this, PROPERTY_FILE));
        ServerApi.setProvider(mObjectGraph.get(ServiceProvider.class));
    }

    public void setEventChanged(boolean eventChanged) {
        mEventChanged = eventChanged;
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    public void inject(Object object) {
        mObjectGraph.inject(object);
    }

    public ApiDoNotCallManager getApiDoNotCallManager() {
        return mApiDoNotCallManager;
    }

    public NetworkConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    public boolean checkNetworkService() {
        return Utils.isNetworkConnected(this);
    }

    // --- the signed-in user

    public void setLoggedIn(Context context, User user, String passwordToken) {
        StateManager.setLoggedIn(context, user, passwordToken);
        mLoggedOut = false;
    }

    public void setLoggedOut(boolean loggedOut) {
        mLoggedOut = loggedOut;
    }

    public void updateUser(User user) {
        StateManager.updateUser(this, user, StateManager.getPasswordToken(this));
    }

    /**
     * Drops the picked event with its configuration and the user's state for it; the username
     * stays when keepUsername is true.
     */
    public void clearEventData(boolean keepUsername) {
        CloudConfigFileManager.deleteConfigPrefs(this);
        StateManager.clearSharedPref(this, keepUsername);
    }

    /**
     * Sends the leads scanned while offline, if there are any.
     */
    public void syncLeads() {
        if (LeadTaskQueueHelper.create(this, Utils.createGsonParser()).size() > 0) {
            startService(new Intent(this, CacheBoundService.class));
        }
    }

    public BeaconManager getBeaconManager() {
        return mBeaconManager;
    }

    public void setBeaconManager(BeaconManager beaconManager) {
        mBeaconManager = beaconManager;
    }

    // --- settings of the properties asset

    /**
     * The server's web pages (maps, photo feed); the server is the one ServiceFactory uses.
     */
    public String getWebviewUrl() {
        return getServerUrl() + mProperties.getProperty("webview.path", "");
    }

    /**
     * The floor plan tiles' URL, with the event id and the map level id to fill in; under the
     * server that ServiceFactory uses.
     */
    public String getMapTilesUrl() {
        return getServerUrl() + mProperties.getProperty("map.tiles.path", "");
    }

    private String getServerUrl() {
        String server = System.getProperty(ServiceFactory.SERVER_URL_PROPERTY, mProperties.getProperty("server.url", ""));
        return StringUtils.removeEnd(server, "/");
    }

    public String getSentryDSN() {
        return mProperties.getProperty("sentry.dsn");
    }

    public String getFacebookAuthorizeUrl() {
        return mProperties.getProperty("facebook.authorize.url");
    }

    public String getFacebookAppId() {
        return mProperties.getProperty("facebook.app.id");
    }

    public String getFacebookCallbackUrl() {
        return mProperties.getProperty("facebook.callback.url");
    }

    public String getFacebookConsumerKey() {
        return mProperties.getProperty("facebook.consumer.key");
    }

    public String getFacebookConsumerSecret() {
        return mProperties.getProperty("facebook.consumer.secret");
    }

    public String getLinkedInAuthorizeUrl() {
        return mProperties.getProperty("linkedin.authorize.url");
    }

    public String getLinkedInAccessTokenUrl() {
        return mProperties.getProperty("linkedin.access.token.url");
    }

    public String getLinkedInAppId() {
        return mProperties.getProperty("linkedin.app.id");
    }

    public String getLinkedInSecret() {
        return mProperties.getProperty("linkedin.secret");
    }

    public String getLinkedInCallbackUrl() {
        return mProperties.getProperty("linkedin.callback.url");
    }

    public String getTwitterConsumerKey() {
        return mProperties.getProperty("twitter.consumer.key");
    }

    public String getTwitterConsumerSecret() {
        return mProperties.getProperty("twitter.consumer.secret");
    }

    public String getTwitterRequestUrl() {
        return mProperties.getProperty("twitter.request.url");
    }

    public String getTwitterAccessUrl() {
        return mProperties.getProperty("twitter.access.url");
    }

    public String getTwitterAuthorizeUrl() {
        return mProperties.getProperty("twitter.authorize.url");
    }

    public String getTwitterCallbackUrl() {
        return mProperties.getProperty("twitter.callback.url");
    }
}
