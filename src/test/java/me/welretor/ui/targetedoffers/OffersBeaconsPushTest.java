/*
 * Runs the whole app under Robolectric from launch and sign-in, then checks the offers list, a
 * ranged beacon, incoming pushes and the move to the background, both on screen and in what the
 * shared server recorded. Each test starts its own AppRun through signIn, while all tests read the
 * one EventPlatform taken in the class setup. The server checks look for a contained JSON fragment
 * or a matching record, so they still hold when a collection has other entries. Notifications are
 * found by title and opened through the intents saved in their content PendingIntent, which plays
 * a user's tap.
 */
package me.welretor.ui.targetedoffers;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.channels.MessagingActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import stubserver.EventPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start: the exhibitors' offers, redeeming one and its map button, a
 * ranged beacon's message, pushes for a new message and a comment, and the session's metrics on
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersBeaconsPushTest {

    /**
     * Set once before any test and then only read; it is the platform of the server that
     * AppRun.server() returns, so the server checks read what the app sent there.
     */
    private static EventPlatform sPlatform;

    @BeforeClass
    public static void server() throws Exception {
        // BeforeClass runs this once for the class, before any test launches an app, so sPlatform
        // is set when the first test reads it.
        sPlatform = AppRun.server().getPlatform();
    }

    /**
     * Launches a fresh app and signs in with the shared password into the named event, then
     * returns the run so a test can chain onto it, as in signIn(...).openMenu("Offers").
     */
    private static AppRun signIn(String email) {
        AppRun run = AppRun.launch();
        run.signIn(email, "secret", "Harbour Tech Summit 2030");
        return run;
    }

    /**
     * The notification on the device with this title.
     */
    private static Notification notification(AppRun run, String title) {
        // The shadow manager keeps every notification posted so far, so the search covers all of
        // them and not just the latest.
        NotificationManager manager = (NotificationManager) run.current().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The whole content title must match exactly, and the first match in the manager's
            // list is returned.
            if (title.equals(shadowOf(notification).getContentTitle().toString())) {
                return notification;
            }
        }
        // Throwing an AssertionError turns a missing notification into a test failure that names
        // the title.
        throw new AssertionError("no notification " + title);
    }

    /**
     * The main screen's drawer entry with this title, as the drawer shows it now.
     */
    private static View menuEntry(AppRun run, String title) {
        // The drawer of the current screen; the caller must already be on a screen that has it.
        ListView menu = (ListView) run.view(R.id.navigation_microapps_list);
        for (int position = 0; position < menu.getCount(); position++) {
            // Each row is built fresh from the adapter instead of being taken from the list's
            // children, so entries scrolled out of view are found too and the row reflects the
            // current state, such as an unread marker.
            View row = menu.getAdapter().getView(position, null, menu);
            if (title.equals(((TextView) row.findViewById(R.id.microapp_name_textView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void redeemsAnOfferThatShowsRedeemedWhenTheOffersAreOpenedAgain() {
        AppRun run = signIn("lena.holm@example.com").openMenu("Offers");
        run.current(TargetedOfferListFragmentActivity.class);
        assertTrue(run.shows("Free buoy demo"));
        // Tapping the collateral action redeems the offer: the server then holds a redemption
        // linking offer 183 to user 11, the screen shows the sent-email text and the outbox holds
        // a mail with the offer's subject.
        run.clickText(run.current().getString(R.string.collateral_offer));
        assertTrue(sPlatform.collectionJson("1001", "Redemptions").contains("\"OfferID\":\"183\",\"UserId\":\"11\""));
        assertTrue(run.shows(run.current().getString(R.string.email_sent)));
        assertTrue(sPlatform.outboxJson().contains("\"Subject\":\"Buoy brochure\""));

        // Leaving the list and opening it again reloads it, so the sent-email text still showing
        // proves the redeemed state was kept and was not only shown after the tap.
        run.current().onBackPressed();
        run.idle().openMenu("Offers");
        assertTrue(run.shows(run.current().getString(R.string.email_sent)));

        // The offer's map button opens the map on its exhibitor's booth.
        run.click(R.id.offer_location_finder).current(MapsActivity.class);
        // The header of the map's booth panel must name the offer's exhibitor.
        assertEquals("Tidewater Labs", ((TextView) run.view(R.id.maps_booth_header_name)).getText().toString());
    }

    @Test
    public void anOfferItsExhibitorLeftUntitledShowsAsUntitled() {
        // A different user signs in here, and their offers include one with no title; the list
        // shows its description and the untitled-offer string in place of a title.
        AppRun run = signIn("jonas.lund@example.com").openMenu("Offers");
        assertTrue(run.shows("Ten minutes with our robot arm."));
        assertTrue(run.shows(run.current().getString(R.string.untitled_offer)));
    }

    @Test
    public void aRangedBeaconShowsItsMessageThatOpensTheExhibitor() {
        // The device: Bluetooth LE, switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both the LE feature and an enabled adapter are set before sign-in, so the app finds them
        // when it starts.
        BluetoothAdapter.getDefaultAdapter().enable();
        AppRun run = signIn("lena.holm@example.com");

        BeaconManager beacons = BeaconManager.getInstanceForApplication(run.current());
        // The radio, in the region of the event's beacon message, ranges that beacon.
        Region region = beacons.getMonitoredRegions().iterator().next();
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("7").build();
        // Every registered ranging notifier is called directly with a one-beacon list, as the
        // radio would call it after a scan.
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        // idle runs the queued main-looper work, so the notification is posted before it is looked
        // up.
        run.idle();
        Notification shown = notification(run, "Welcome to Tidewater Labs");
        // Opening the intent saved in the notification's PendingIntent plays a tap on it, and the
        // app should land on the exhibitor's details.
        run.open(shadowOf(shown.contentIntent).getSavedIntent());
        run.current(ItemDetailsFragmentActivity.class);
        assertEquals("Tidewater Labs", ((TextView) run.view(R.id.exhibitor_header_name)).getText().toString());
    }

    @Test
    public void pushesForAMessageAndACommentOpenTheChatAndThePost() {
        AppRun run = signIn("lena.holm@example.com");
        // The registration id that the app stored at sign-in must also be in the server's Devices
        // collection.
        String device = StateManager.getPushRegistrationId(run.current());
        assertTrue(sPlatform.collectionJson("1001", "Devices").contains("\"RegistrationId\":\"" + device + "\""));

        // The message is first put on the server for room 199, so the chat that the push opens can
        // load it; the push below carries the same room, sender and text.
        sPlatform.sendMessage("1001", "199", "14", "Are you at the keynote?");
        // A broadcast with the GCM receive action, limited to the app's package, delivers the JSON
        // payload in the "payload" extra, as a push from the service would arrive.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(run.current().getPackageName())
                .putExtra("payload", "{\"aps\":{\"alert\":\"Are you at the keynote?\"},\"PushNotificationType\":5,"
                        + "\"RoomId\":\"199\",\"FromUserId\":\"14\",\"FromUserName\":\"Jonas Lund\",\"MessageIndex\":1}");
        // GCM hands the push to the device.
        run.current().sendBroadcast(push);
        run.idle();

        // The expected title is the sender's name, one space, then the localized sent-a-message
        // text.
        Notification shown = notification(run, "Jonas Lund " + run.current().getString(R.string.sent_a_message));
        // menuEntry rebuilds the Messages row, so its unread marker reflects the push just
        // handled.
        assertEquals(View.VISIBLE, menuEntry(run, "Messages").findViewById(R.id.message_unread_microapp).getVisibility());
        // The notification's PendingIntent holds several intents; opening them in order leaves the
        // last one, the chat, as the current screen.
        for (Intent screen : shadowOf(shown.contentIntent).getSavedIntents()) {
            run.open(screen);
        }
        run.current(MessagingActivity.class);
        assertTrue(run.shows("Are you at the keynote?"));

        // A push for a comment on Omar's check-in opens that post with its comments.
        run.current().sendBroadcast(new Intent(push.getAction()).setPackage(push.getPackage())
                .putExtra("payload", "{\"aps\":{\"alert\":\"Mia commented\"},\"Title\":\"Comment Alert\",\"PushNotificationType\":1,\"CheckInId\":171}"));
        // The comment push reuses the action and package of the first push, and its notification
        // is found by the Title field of its payload.
        run.idle().open(shadowOf(notification(run, "Comment Alert").contentIntent).getSavedIntent());
        run.current(CheckinCommentsFragmentActivity.class);
        assertTrue(run.shows("Great start to #harbourtech"));
    }

    @Test
    public void theSessionsMetricsReachTheServerWhenTheAppGoesToTheBackground() throws Exception {
        // home() sends the app to the background, and the server's metrics are read only after
        // that.
        signIn("mia.strand@example.com").openMenu("Offers").home();

        // The metrics of the session that began when Mia entered the event.
        Map<JsonElement, List<String>> sessions = new HashMap<>();
        // Stays null until a session/start record for user 13 is found, and then holds that
        // record's session id.
        JsonElement mine = null;
        for (JsonElement element : new JsonParser().parse(sPlatform.collectionJson("1001", "Metrics")).getAsJsonArray()) {
            JsonObject metric = element.getAsJsonObject();
            // Gson JsonElements compare by value, so records with the same SessionId share one
            // list in the map.
            JsonElement session = metric.getAsJsonObject("Session").get("SessionId");
            // Each record becomes type/identifier: MetricType session with Context Identifier
            // start gives session/start.
            String identifier = metric.get("MetricType").getAsString() + "/" + metric.getAsJsonObject("Context").get("Identifier").getAsString();
            if (!sessions.containsKey(session)) {
                sessions.put(session, new ArrayList<String>());
            }
            sessions.get(session).add(identifier);
            JsonObject user = metric.getAsJsonObject("User");
            // The has check skips records with no UserId, on which get would return null and
            // getAsString would throw.
            if ("session/start".equals(identifier) && user.has("UserId") && "13".equals(user.get("UserId").getAsString())) {
                mine = session;
            }
        }
        // containsAll ignores order and extra entries, so other metrics in the same session do not
        // affect the result.
        assertTrue(sessions.get(mine).containsAll(Arrays.asList("session/start", "checkpoint/eventPickerLoginSuccess", "session/end")));
    }
}
