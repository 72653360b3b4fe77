/*
 * Checks that what the sign-in flow stores through StateManager, EventConfigManager and
 * LoginFlowMetricsTracker reads back with the values and defaults the app expects. Each test takes
 * the application context in setUp and passes it to static helpers that write and read the stored
 * state. The assertions on defaults, such as a zero config date, a -1 sync time or an event with
 * no id, assume each test starts with nothing stored. Some tests also depend on the order of their
 * own calls, for example lowering a flag before storing the same list again.
 */
package me.welretor;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;

import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.MapLevel;
import me.welretor.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The state the sign-in flow rests on, kept and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateManagerTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Because @Config names the plain Application class, none of the app's own application
        // start-up runs before these tests, and this context is all the helpers get.
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signedInUserIsKeptAndClearingTheEventStateKeepsUsernameAndGlobalUser() {
        User user = new User();
        user.setUserId("42");
        GlobalUser globalUser = new GlobalUser();
        globalUser.setEmailAddress("ada@example.com");
        // The username and the global user are stored before the sign-in, so the clear with true
        // below can be shown to leave both of them in place.
        StateManager.keepUsername(mContext, "ada@example.com");
        StateManager.setGlobalUser(mContext, globalUser);
        StateManager.setLoggedIn(mContext, user, "token");

        assertTrue(StateManager.isLoggedIn(mContext));
        assertEquals("42", StateManager.getUserId(mContext));
        assertEquals("42", StateManager.getUser(mContext).getUserId());
        assertEquals("token", StateManager.getPasswordToken(mContext));

        // With true, the sign-in state and the user are dropped while the username and the global
        // user stay, as the four assertions below check.
        StateManager.clearSharedPref(mContext, true);

        assertFalse(StateManager.isLoggedIn(mContext));
        assertNull(StateManager.getUser(mContext));
        assertEquals("ada@example.com", StateManager.getUsername(mContext));
        // The global user was given only an email address, so reading it back as the user name
        // shows that the name follows from that address.
        assertEquals("ada@example.com", StateManager.getGlobalUser(mContext).getUserName());

        // With false the username goes as well.
        StateManager.clearSharedPref(mContext, false);
        assertNull(StateManager.getUsername(mContext));
    }

    @Test
    public void configDateReadsBackExactlyAndStartsAtZero() {
        // Before anything is stored the getter gives a Date at epoch 0, not null.
        assertEquals(0, StateManager.getUpdatedConfigDate(mContext).getTime());
        // The trailing 123 milliseconds check that the stored value keeps millisecond precision.
        Date updated = new Date(1462874400123L);
        StateManager.setUpdatedConfigDate(mContext, updated);
        assertEquals(updated, StateManager.getUpdatedConfigDate(mContext));
    }

    @Test
    public void apiSyncTimeAsksForEverythingUntilASyncHasBeenStored() {
        // -1 is what the getter returns for a path that has never been synced; clearing the API
        // preferences brings it back to -1.
        assertEquals(-1, StateManager.getAPISyncTime(mContext, "admin/datasync"));
        StateManager.setAPISyncTime(mContext, "admin/datasync", new Date(1462874400000L));
        assertEquals(1462874400000L, StateManager.getAPISyncTime(mContext, "admin/datasync"));
        StateManager.clearAPISharedPref(mContext);
        assertEquals(-1, StateManager.getAPISyncTime(mContext, "admin/datasync"));
    }

    @Test
    public void newMapLevelsRaiseTheUpdatedFlagOnce() {
        MapLevel level = new MapLevel();
        level.setId("7");
        StateManager.keepMapLevels(mContext, Collections.singletonList(level));
        assertTrue(StateManager.getHasMapLevelsUpdated(mContext));
        assertEquals("7", StateManager.getMapLevels(mContext).get(0).getId());

        // Once the flag is lowered, storing the same single level again leaves it lowered, so it
        // is not raised on every store.
        StateManager.keepHasMapLevelsUpdated(mContext, false);
        StateManager.keepMapLevels(mContext, Collections.singletonList(level));
        assertFalse(StateManager.getHasMapLevelsUpdated(mContext));
    }

    @Test
    public void eventConfigIsAnEmptyEventUntilOneIsPickedAndIsReusedUntilItChanges() {
        // With no event picked, the manager still hands back an Admin object, one whose id is
        // null.
        Admin none = EventConfigManager.getInstance(mContext).getEventConfig();
        assertNotNull(none);
        assertNull(none.getId());

        Admin event = new Admin();
        event.setId("1001");
        StateManager.setCurrentEvent(mContext, event);
        Admin picked = EventConfigManager.getInstance(mContext).getEventConfig();
        assertEquals("1001", picked.getId());
        // The same object is returned while the current event stays the same.
        assertSame(picked, EventConfigManager.getInstance(mContext).getEventConfig());

        // Clearing the current event brings back the empty event with a null id.
        StateManager.setCurrentEvent(mContext, null);
        assertNull(EventConfigManager.getInstance(mContext).getEventConfig().getId());
    }

    @Test
    public void loginFlowTrackerIsInitialLoginUntilSavedOtherwise() {
        LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext);
        assertTrue(tracker.getInitialLogin());
        tracker.setInitialLogin(false);
        tracker.setEnterEmailActivityCalled(true);
        // Only after save does a newly fetched tracker show the changed values.
        LoginFlowMetricsTracker.save(mContext, tracker);

        LoginFlowMetricsTracker readBack = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext);
        assertFalse(readBack.getInitialLogin());
        assertTrue(readBack.getEnterEmailActivityCalled());
    }
}
