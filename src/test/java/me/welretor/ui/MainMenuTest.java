package me.welretor.ui;

import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.api.MicroApps;
import me.welretor.model.Grid;
import me.welretor.model.Url;
import me.welretor.notifications.NotificationFragment;
import me.welretor.ui.itemlists.GlobalSearchFragment;
import me.welretor.ui.onboarding.SigninEnterEmailActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.microappnavigation.MicroappNavigationClickHandler;
import me.welretor.views.microappnavigation.MicroappsNavigationListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event's main screen from the program's start: the drawer's menu and header, and the small
 * screens that its entries open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @BeforeClass
    public static void server() throws Exception {
        // The returned server is not kept here; tests that read it call AppRun.server() again.
        AppRun.server();
    }

    /**
     * Replaced before each test by signIn.
     */
    private AppRun mRun;
    /**
     * The drawer activity captured right after sign-in; later checks read its main fragment and
     * action bar from this same instance.
     */
    private BaseNavigationDrawerFragmentActivity mMain;

    @Before
    public void signIn() {
        mRun = AppRun.launch();
        mRun.signIn("lena.holm@example.com", "secret", "Harbour Tech Summit 2030");
        mMain = mRun.current(BaseNavigationDrawerFragmentActivity.class);
    }

    @Test
    public void theDrawerShowsTheEventsMenuUnderTheProfileHeader() {
        openDrawer();
        List<String> expected = new ArrayList<>();
        // The expected order is taken from the Grid list in the event config, so the test follows
        // whatever menu the config defines.
        for (Grid grid : CloudConfigFileManager.getEventConfig(mMain).getConfiguration().getGrid()) {
            expected.add(grid.getTitle());
        }
        // texts renders every adapter item, not only the visible rows, so the whole menu is
        // compared.
        assertEquals(expected, texts((ListView) mRun.view(R.id.navigation_microapps_list), R.id.microapp_name_textView));
        // Guards against an empty config, which would let the equality pass with nothing shown.
        assertTrue(expected.contains("About"));
        assertEquals("Lena Holm", text(R.id.global_nav_profile_name));
        assertEquals("2", text(R.id.global_nav_notification_count));
    }

    @Test
    public void aboutShowsTheEvent() {
        // The entry opens inside the same activity, so mMain's main fragment is what changes.
        mRun.openMenu("About");
        assertTrue(mMain.getMainFragment() instanceof AboutFragment);
        assertEquals("About", mMain.getSupportActionBar().getTitle());
        assertEquals("Harbour Tech Summit 2030", text(R.id.about_event_name));
    }

    @Test
    public void aWebEntryLoadsItsPage() {
        mRun.openMenu("Harbour Guide");
        // The shadow WebView records the requested URL; nothing is fetched.
        assertEquals("https://www.example.com/harbour-guide", shadowOf((WebView) mRun.view(R.id.website_web_view)).getLastLoadedUrl());
    }

    @Test
    public void aChangedNotificationSettingReachesTheServer() throws Exception {
        mRun.openMenu("Settings");
        // Settings runs in its own activity, whose PreferenceFragment sits in the framework
        // fragment manager, not the support one.
        ListView preferences = (ListView) mRun.current(DDPreferencesFragmentActivity.class).findViewById(android.R.id.list);
        PreferenceFragment fragment = (PreferenceFragment) mRun.current().getFragmentManager().findFragmentByTag("preferences");
        // Held as Object because it is only compared by identity with the adapter's items.
        Object receive = fragment.findPreference("receive_from_followers");
        ListAdapter rows = preferences.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Clicks the row whose adapter item is that very preference instance, which toggles
            // it.
            if (rows.getItem(i) == receive) {
                preferences.performItemClick(rows.getView(i, null, preferences), i, rows.getItemId(i));
            }
        }
        // Idle lets the changed setting go out before the Settings collection is read.
        mRun.idle();
        assertTrue(AppRun.server().getPlatform().collectionJson("1001", "Settings").contains("\"ReceiveFromFollowers\":false"));
    }

    @Test
    public void loggingOutInSettingsLandsOnTheEmailScreen() {
        mRun.openMenu("Settings").clickMenu(R.id.menu_logout);
        mRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        mRun.current(SigninEnterEmailActivity.class);
        // The email field of the sign-in screen is empty after logout.
        assertEquals("", text(R.id.emailAddress));
    }

    @Test
    public void searchFindsASessionByAWordOfItsTitle() {
        mRun.openMenu("Attendees").clickMenu(R.id.menu_global_search);
        assertTrue(mMain.getMainFragment() instanceof GlobalSearchFragment);
        MenuItem search = shadowOf(mMain).getOptionsMenu().findItem(R.id.menu_search);
        // The query goes into the search item's action view, which must be expanded first; submit
        // is false, so only the query text drives the results.
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("seabed", false);
        mRun.idle();
        AbsListView hits = ((GlobalSearchFragment) mMain.getMainFragment()).getAbsListView();
        assertTrue(texts(hits, R.id.generic_list_item_text).contains("Sensors on the Seabed"));

        // Back from the search (the first Back closes its field), the list that it covered still
        // opens a tapped row.
        MenuItemCompat.collapseActionView(search);
        // With the field already collapsed, this single Back leaves the search for the list it
        // replaced.
        mMain.onBackPressed();
        AbsListView list = ((BaseListFragment) mRun.idle().current(BaseNavigationDrawerFragmentActivity.class).getMainFragment()).getAbsListView();
        // The first row of the attendee list opens a profile screen.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        mRun.idle().current(ProfileDisplayFragmentActivity.class);
    }

    @Test
    public void theNotificationCountOpensTheNotifications() throws Exception {
        openDrawer().click(R.id.global_nav_notification_count);
        assertTrue(mMain.getMainFragment() instanceof NotificationFragment);
        List<String> rows = texts((ListView) mRun.view(R.id.notifications_list), R.id.notification_list_item_text);
        assertEquals(2, rows.size());
        // Row 0 is the room change and row 1 the welcome, as the taps below rely on.
        assertEquals("Harbour Tech Summit 2030 Sensors on the Seabed moves to Room B.", rows.get(0));

        // The welcome leads nowhere: the tap only marks it read.
        ListView list = (ListView) mRun.view(R.id.notifications_list);
        mRun.click(list.getChildAt(1)).current(BaseNavigationDrawerFragmentActivity.class);
        // A read mark is stored on the server as the reader's id in ReadBy.
        assertTrue(AppRun.server().getPlatform().collectionJson("1001", "Notifications").contains("\"ReadBy\":[\"11\"]"));
        // The room change opens its session.
        mRun.click(list.getChildAt(0)).current(ItemDetailsFragmentActivity.class);
        assertTrue(mRun.shows("Sensors on the Seabed"));
    }

    @Test
    public void anEntryOfUnknownTypeShowsTheErrorScreen() {
        // A type the app does not know falls back to the error fragment, keeping the entry's title
        // in the action bar.
        mRun.openMenu("Live Wall");
        assertTrue(mMain.getMainFragment() instanceof MicroAppErrorFragment);
        assertEquals("Live Wall", mMain.getSupportActionBar().getTitle());
    }

    @Test
    public void everyMicroAppTypeOpensItsScreen() {
        // Every MicroApps value is tried, so an added type passes only if it opens either a
        // fragment or an activity.
        for (MicroApps type : MicroApps.values()) {
            Url url = new Url();
            url.setAndroid("dd://" + type.name().toLowerCase() + (type == MicroApps.ITEM ? "/101" : "/10"));
            Grid grid = new Grid();
            grid.setTitle(type.name());
            grid.setUrl(url);
            // The config map holds a fragment under FRAGMENT or an activity class under
            // ACTIVITY_CLASS; both are read and the null one decides the branch.
            Map<String, Object> config = MicroappNavigationClickHandler.getMicroAppConfig(grid, mMain);
            Fragment fragment = (Fragment) config.get(MicroappsNavigationListView.FRAGMENT);
            Class<?> activity = (Class<?>) config.get(MicroappsNavigationListView.ACTIVITY_CLASS);
            // Takes the same path as a drawer tap, placing the fragment under the main tag or
            // starting the activity.
            mMain.onItemSelected(config, BaseFragment.MAIN_FRAGMENT_TAG);
            if (fragment == null) {
                // The activity's own job is another issue's: it is named here, not run.
                assertNotNull(type.name(), activity);
                // getNextStartedActivityForResult takes the started intent off the shadow's queue,
                // so each loop pass sees only its own start.
                assertEquals(type.name(), activity.getName(), shadowOf(mMain).getNextStartedActivityForResult().intent.getComponent().getClassName());
            } else {
                mRun.idle();
                // assertSame checks that the very instance from the config became the main
                // fragment.
                assertSame(type.name(), fragment, mMain.getMainFragment());
            }
        }
    }

    private AppRun openDrawer() {
        // Robolectric draws no frames, so the drawer opens without its slide.
        ((DrawerLayout) mRun.view(R.id.parent_container)).openDrawer(GravityCompat.START, false);
        return mRun.idle();
    }

    private String text(int id) {
        return ((TextView) mRun.view(id)).getText().toString();
    }

    /**
     * Each row is built from the adapter with no convertView, so off-screen items count too; rows
     * without the given text view are skipped.
     */
    private static List<String> texts(AbsListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
