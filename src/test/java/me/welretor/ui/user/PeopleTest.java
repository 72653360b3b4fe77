/*
 * Runs the app from launch through its people features: following from the attendee list,
 * filtering attendees by group, editing one's own profile, badges with the leaderboard, and a
 * LinkedIn import, checking both the screens and the server's stored collections. The class setup
 * takes the server once and points the social URL property at it, which lets browse fetch the
 * OAuth pages itself. Each test signs in through a small helper, and the navigation and tap
 * helpers idle the app after acting, so the next view lookup sees the settled screen. Rows and
 * entries are found by the exact text they show, not by position, except on the leaderboard.
 */
package me.welretor.ui.user;

import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import me.welretor.AppRun;
import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.network.NetworkUtils;
import me.welretor.ui.phone.BadgeFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start: attendees, profiles, following, badges, the leaderboard and the
 * LinkedIn import.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * The event chosen at every sign-in in this class.
     */
    private static final String EVENT = "Harbour Tech Summit 2030";
    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppRun.server();
        // The property is set before any test launches an app, so every run here sees the server's
        // URL in it.
        System.setProperty(NetworkUtils.SOCIAL_URL_PROPERTY, sServer.getUrl());
    }

    @Test
    public void followSomeoneFromTheAttendeesAndSeeThemAmongConnections() {
        AppRun app = menu(lena(), "Attendees");
        // tapRow searches only the rows laid out on screen, so the attendee must be among the
        // visible rows.
        tapRow(app, R.id.base_list_list, "Omar Haddad");
        assertEquals("Omar Haddad", text(app, R.id.profile_hero_name));

        // The follow item is clicked through the activity's shadow, which calls the options-menu
        // handler directly; the server should then record user 11 following user 12.
        shadowOf(app.current(ProfileDisplayFragmentActivity.class)).clickMenuItem(R.id.menu_follow);
        back(app.idle());
        assertTrue(sServer.getPlatform().collectionJson("1001", "Follows").contains("\"FollowerId\":\"11\",\"FollowingId\":\"12\""));

        // Connections should then list the followed attendee, whose name the check below reads
        // from the first matching row text.
        menu(app, "Connections");
        assertEquals("Omar Haddad", text(app, R.id.user_list_item_text));
    }

    @Test
    public void aGroupOfTheAttendeesListsOnlyItsMembers() {
        AppRun app = menu(lena(), "Attendees");
        // AppRun.find returns a Spinner from the screen's view tree, and the test takes it to be
        // the group picker.
        Spinner groups = AppRun.find(app.current().getWindow().getDecorView(), Spinner.class);
        for (int i = 0; i < groups.getCount(); i++) {
            // The spinner's items are cursor rows, and column index 2 is compared with the group
            // name.
            if ("Data".equals(((Cursor) groups.getItemAtPosition(i)).getString(2))) {
                groups.setSelection(i);
            }
        }
        // idle runs the work that the selection queued, so the list shows the chosen group before
        // it is checked.
        app.idle();
        assertTrue(has(app.view(R.id.base_list_list), "Omar Haddad"));
        assertFalse(has(app.view(R.id.base_list_list), "Jonas Lund"));
    }

    @Test
    public void editOwnTitleAndSeeItOnTheProfile() {
        AppRun app = openProfileEditor(lena());
        // The form starts from the stored profile, with no account on the device.
        assertEquals("Holm", text(app, R.id.profile_last_name_editText));
        assertEquals("Engineer", text(app, R.id.profile_title_editText));
        // type and click each return the app, so the new title is entered and the form submitted
        // in one chain.
        app.type(R.id.profile_title_editText, "Chief Engineer").click(R.id.profile_continueButton);

        // The profile header joins the title and the company with a comma and a space.
        assertEquals("Chief Engineer, Nordic Freight", text(app, R.id.profile_hero_title));
        // user("11") reads the record stored on the server, which proves the edit was saved there
        // and not only shown.
        assertEquals("Chief Engineer", user("11").get("Title").getAsString());
    }

    @Test
    public void aProfileWithoutLastNameIsNotSaved() {
        AppRun app = openProfileEditor(lena());
        // The whole record is kept as JSON text, so a change to any field would show in the
        // comparison below.
        String before = user("11").toString();
        app.type(R.id.profile_last_name_editText, "").type(R.id.profile_title_editText, "Captain")
                .click(R.id.profile_continueButton);

        // With the last name empty the continue button is disabled, so the click has no effect:
        // the form stays on ProfileFillerActivity and the server record is unchanged.
        assertFalse(app.view(R.id.profile_continueButton).isEnabled());
        app.current(ProfileFillerActivity.class);
        assertEquals(before, user("11").toString());
    }

    @Test
    public void badgesAndTheLeaderboard() {
        AppRun app = menu(lena(), "Badges");
        // The grid follows the badges' display order.
        assertTrue(has(((AdapterView<?>) app.view(R.id.badges_grid)).getChildAt(0), "Networker"));
        tapRow(app, R.id.badges_grid, "Networker");
        app.current(BadgeFragmentActivity.class);
        assertEquals("Followed five attendees.", text(app, R.id.badge_description));

        // back returns the idled app, so the drawer can be used at once to open the leaderboard.
        menu(back(app), "Leaderboard");
        AdapterView<?> board = (AdapterView<?>) app.view(R.id.base_list_list);
        // Rows are checked by position, so the leaderboard's order matters: row 0 is the top entry
        // with 120 points, and row 3 is checked as the fourth.
        assertEquals("Lena Holm", text(board.getChildAt(0), R.id.user_name_text));
        assertEquals("120", text(board.getChildAt(0), R.id.user_point_text));
        assertEquals("Mia Strand", text(board.getChildAt(3), R.id.user_name_text));
    }

    @Test
    public void importALinkedInProfile() throws Exception {
        AppRun app = AppRun.launch();
        app.signIn("sam.rivers@example.com", "secret", EVENT);
        // The LinkedIn button starts the OAuth flow in the webOAuthView, whose first load browse
        // then plays.
        app.click(R.id.linkedin_button);
        browse(app, (WebView) app.view(R.id.webOAuthView));
        // The profile form is filled from the imported profile before anything is saved.
        assertEquals("Harbour Pilot", text(app, R.id.create_profile_title));

        // The done action saves the imported profile, and the own profile then shows the imported
        // name and the title joined with the company.
        shadowOf(app.current()).clickMenuItem(R.id.action_done);
        app.idle();
        openOwnProfile(app);
        assertEquals("Sam Rivers", text(app, R.id.profile_hero_name));
        assertEquals("Harbour Pilot, Port Authority", text(app, R.id.profile_hero_title));
    }

    private static AppRun lena() {
        AppRun app = AppRun.launch();
        app.signIn("lena.holm@example.com", "secret", EVENT);
        return app;
    }

    private static AppRun openOwnProfile(AppRun app) {
        ((DrawerLayout) app.view(R.id.parent_container)).openDrawer(Gravity.START, false);
        return app.idle().click(R.id.global_nav_profile_container);
    }

    private static AppRun openProfileEditor(AppRun app) {
        return openOwnProfile(app).click(R.id.profile_hero_edit_button);
    }

    /**
     * Opens a menu entry, scrolling the menu to it first: the menu has more entries than the
     * screen shows.
     */
    private static AppRun menu(AppRun app, String title) {
        ListView menu = (ListView) app.view(R.id.navigation_microapps_list);
        // Each entry showing the title is selected, so with unique titles the single match is
        // scrolled into view, and with duplicates the last one wins.
        for (int i = 0; i < menu.getCount(); i++) {
            if (has(menu.getAdapter().getView(i, null, menu), title)) {
                menu.setSelection(i);
            }
        }
        // openMenu then finds the entry among the rows on screen.
        return app.idle().openMenu(title);
    }

    private static AppRun back(AppRun app) {
        app.current().onBackPressed();
        // idle lets the previous screen come back before the caller looks up views.
        return app.idle();
    }

    /**
     * Taps the row of a list or grid that shows this text.
     */
    private static void tapRow(AppRun app, int listId, String rowText) {
        AdapterView<?> list = (AdapterView<?>) app.view(listId);
        // Only laid-out children are searched, so a row scrolled off screen ends in the "no row"
        // failure.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), rowText)) {
                // performItemClick calls the list's item-click listener with that row, position
                // and id, as a user's tap would.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                app.idle();
                return;
            }
        }
        throw new AssertionError("no row " + rowText);
    }

    /**
     * Depth-first search: a TextView, which includes buttons and edit fields, matches only on its
     * full text, and any other view that is not a ViewGroup never matches.
     */
    private static boolean has(android.view.View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (has(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The browser: it asks the stand-in for the page that the web view loads, as the setting points
     * the social networks there, and follows its redirect as the app's web view client sees it.
     */
    private static void browse(AppRun app, WebView web) throws Exception {
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        // The server's path is /social/ followed by the page's host and its file, which is the
        // path with any query string.
        HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getUrl() + "/social/" + page.getHost() + page.getFile()).openConnection();
        // Redirects are not followed, so the Location header, the target the web view would go to,
        // can be read; getHeaderField sends the request.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        // The redirect target is handed to the web view client first as a URL load and then as a
        // finished page, the order in which a web view reports it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        shadowOf(web).getWebViewClient().onPageFinished(web, location);
        app.idle();
    }

    private static String text(AppRun app, int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Looks up the user with this Id in event 1001's Users collection on the server, comparing Ids
     * as strings.
     */
    private static JsonObject user(String id) {
        for (JsonElement user : new JsonParser().parse(sServer.getPlatform().collectionJson("1001", "Users")).getAsJsonArray()) {
            if (id.equals(user.getAsJsonObject().get("Id").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + id);
    }
}
