/*
 * Starts the app for tests after putting its process-wide singletons and caches back to their
 * first state, because under Robolectric each test gets a new application while static fields keep
 * what the previous test left. The public DataBaseHelper instance field is cleared directly. The
 * private fields are reached by reflection: singleton holders and a counter are set to a given
 * value, and collections are emptied in place. Only after that does the app's own onCreate run.
 */
package me.welretor;

import java.lang.reflect.Field;
import java.util.Collection;

import me.welretor.analytics.MetricSessionHandler;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.ui.agenda.attendeescan.AttendeeScanLoader;
import me.welretor.ui.channels.ChannelRoomNetworkAdapter;
import me.welretor.ui.channels.DirectMessagingRoomLoader;
import me.welretor.ui.targetedoffers.TargetedOfferLoader;
import me.welretor.util.offline.LeadTaskQueueHelper;

/**
 * The application as the tests start it (robolectric.properties): each test has an application of
 * its own, as a new process would, so the process-wide singletons and caches that the one before
 * left are let go first.
 */
public class TestWelreTorApplication extends WelreTorApplication {

    @Override
    public void onCreate() {
        DataBaseHelper.sInstance = null;
        try {
            reset(UserContextCacheImpl.class, "sInstance", null);
            reset(LeadTaskQueueHelper.class, "instance", null);
            // The started-activity counter goes back to 0; Field.set unboxes the Integer for an
            // int field.
            reset(ActivityLifeCycleHandler.class, "sStartedActivities", 0);
            reset(MetricSessionHandler.class, "mInstance", null);
            reset(MessagingManager.class, "mInstance", null);
            // These collections are emptied rather than replaced, so each field keeps the same
            // object.
            clear(ChannelRoomNetworkAdapter.class, "sRequestedUserIds");
            clear(DirectMessagingRoomLoader.class, "mUsersNetworkFetched");
            clear(AttendeeScanLoader.class, "mUsersNetworkFetched");
            clear(TargetedOfferLoader.class, "mExhibitorItemsNetworkFetched");
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field makes every test fail at start-up instead of running with
            // stale state.
            throw new IllegalStateException(e);
        }
        // The super call comes last, so the app builds its singletons on top of the cleared
        // fields.
        super.onCreate();
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // setAccessible is needed because the fields are private to their classes.
        field.setAccessible(true);
        return field;
    }

    private static void reset(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // The null receiver only works for static fields; an instance field would throw
        // NullPointerException.
        field(type, name).set(null, value);
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        ((Collection<?>) field(type, name).get(null)).clear();
    }
}
