package me.welretor.ui;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.ui.agenda.attendeescan.AttendeeScanActivity;
import me.welretor.ui.agenda.attendeescan.ScannedUserListActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.LeadListFragmentActivity;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start: an exhibitor's staff scan badges into leads (online and
 * offline), list them and add a note; session staff scan attendees into a session; the QR code
 * micro-app opens what a code names and turns down a code it can't handle. The camera is a device:
 * {@link AppRun#scan} hands each code to the scanner, after the person allowed the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

    /**
     * Event chosen at sign-in by every test in the class.
     */
    private static final String EVENT = "Harbour Tech Summit 2030";
    /**
     * Set once in the class setup and read by leadsOf and the session-scan test to see what the
     * app sent.
     */
    private static StandInServer sServer;
    /**
     * Robolectric's application, used for the camera permission, the connectivity service and the
     * connectivity broadcasts.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        sServer = AppRun.server();
    }

    @Before
    public void allowTheCamera() {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Launches a fresh run, signs in with the password "secret" and the class's event, then opens
     * the named drawer entry, so the returned run is on that entry's screen.
     */
    private static AppRun open(String email, String menu) {
        AppRun run = AppRun.launch();
        run.signIn(email, "secret", EVENT);
        return run.openMenu(menu);
    }

    /**
     * The leads on the server that this person captured, by their scanned code.
     */
    private static Map<String, JsonObject> leadsOf(String capturerId) {
        // Keyed by ScannedData, so if one capturer had two leads with the same code, the later one
        // in the array would replace the earlier.
        Map<String, JsonObject> leads = new HashMap<>();
        for (JsonElement lead : new JsonParser().parse(sServer.getPlatform().collectionJson("1001", "Leads")).getAsJsonArray()) {
            // Every lead must carry CapturerId and ScannedData: get returns null for a missing
            // key, and getAsString on that would throw.
            if (capturerId.equals(lead.getAsJsonObject().get("CapturerId").getAsString())) {
                leads.put(lead.getAsJsonObject().get("ScannedData").getAsString(), lead.getAsJsonObject());
            }
        }
        return leads;
    }

    private static String text(AppRun run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    /**
     * Calls onBackPressed on whichever activity is on top, then idles so the previous screen is
     * current before the caller checks it.
     */
    private static AppRun back(AppRun run) {
        run.current().onBackPressed();
        return run.idle();
    }

    @Test
    public void scansTwoBadgesIntoLeadsAndAddsANoteToOne() {
        // A blank read leaves the scanner reading.
        AppRun run = open("mia.strand@example.com", "Leads").scan("").scan("dd://11");
        // current(Class) acts as the check that the lead's details screen is on top.
        run.current(LeadDetailsFragmentActivity.class);
        // Synced, the lead shows the person that the server found for the badge.
        assertEquals("Lena Holm", text(run, R.id.user_name));
        // Back from the details returns to the scanner, not to a list, so the next badge can be
        // read at once.
        back(run).current(LeadScannerActivity.class);
        // After the second badge, Back leaves its details, and "Explore leads" opens the list of
        // captured leads.
        back(run.scan("dd://12")).clickText("Explore leads");

        assertTrue(run.shows("Omar Haddad"));
        openLead(run, "Lena Holm").click(R.id.lead_details_add_note_button);
        // The note dialog is hosted by a DialogFragment, so it is reached through the support
        // fragment manager by its tag.
        AlertDialog note = (AlertDialog) ((DialogFragment) ((FragmentActivity) run.current()).getSupportFragmentManager()
                .findFragmentByTag("NoteDialogFragment")).getDialog();
        AppRun.find(note.getWindow().getDecorView(), EditText.class).setText("Wants a buoy demo");
        // Confirming saves the note; the next lines expect it both on the details screen and on
        // the server.
        run.click(note.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("Wants a buoy demo", text(run, R.id.note_textview));
        // 13 is the CapturerId recorded for this test's sign-in; filtering by it keeps other
        // tests' leads out of the comparison.
        Map<String, JsonObject> leads = leadsOf("13");
        // Exactly these two codes, so the blank read created no lead.
        assertEquals(new HashSet<>(Arrays.asList("dd://11", "dd://12")), leads.keySet());
        assertEquals("Lena", leads.get("dd://11").getAsJsonObject("LeadUser").get("FirstName").getAsString());
        assertEquals("Wants a buoy demo", leads.get("dd://11").get("Notes").getAsString());
    }

    @Test
    public void aBadgeScannedOfflineIsSentWhenTheNetworkIsBack() {
        AppRun run = open("jonas.lund@example.com", "Leads");
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network plus CONNECTIVITY_ACTION makes the app see itself offline; the
        // saved NetworkInfo is put back later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run.idle().scan("dd://12");
        assertFalse(leadsOf("14").containsKey("dd://12"));

        // Restoring the saved network and broadcasting again lets the queued lead go out; idle
        // runs that work before the server is read.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run.idle();
        assertTrue(leadsOf("14").containsKey("dd://12"));
        // The details screen opened by the offline scan stays on top and now shows the name
        // matched by the server.
        run.current(LeadDetailsFragmentActivity.class);
        assertEquals("Omar Haddad", text(run, R.id.user_name));
    }

    @Test
    public void scansTwoAttendeesIntoASession() {
        AppRun run = open("jonas.lund@example.com", "Agenda");
        ViewPager pager = (ViewPager) run.view(R.id.pager);
        pager.setCurrentItem(1);
        // The row is looked up in the RecyclerView of page 1's fragment, after idle lets the
        // selected page lay out.
        run.idle().click(AppRun.agendaRow((RecyclerView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).getView()
                .findViewById(R.id.agenda_list_recycler_view), "Opening Keynote: Harbours of Data"));
        run.current(ItemDetailsFragmentActivity.class);
        run.clickText("Scan attendees").current(AttendeeScanActivity.class);

        // A badge without an id is turned down, and the scanner reads on.
        run.scan("dd://").scan("dd://11").scan("dd://12");
        assertEquals("2 Scanned", text(run, R.id.scanned_user_count));
        String scans = sServer.getPlatform().collectionJson("1001", "Scans");
        // Substring checks on raw JSON rely on the server's field order; this one ties session,
        // scanner and scanned id into one record.
        assertTrue(scans, scans.contains("\"SessionId\":\"101\",\"ScannerId\":\"14\",\"Identifier\":\"11\""));
        assertTrue(scans, scans.contains("\"Identifier\":\"12\",\"ScannedData\":\"dd://12\""));
        assertTrue(scans, scans.contains("\"ScannedUser\":{\"Id\":\"12\""));

        // The view-all action lists the scanned attendees by name.
        run.clickMenu(R.id.view_all_scan).current(ScannedUserListActivity.class);
        assertTrue(run.shows("Lena Holm"));
        assertTrue(run.shows("Omar Haddad"));
    }

    @Test
    public void theQrCodeScannerOpensWhatACodeNames() {
        AppRun run = open("lena.holm@example.com", "QR Code").scan("dd://item/121");
        run.current(ItemDetailsFragmentActivity.class);
        assertEquals("Tidewater Labs", text(run, R.id.exhibitor_header_name));
    }

    @Test
    public void aCodeTheQrCodeScannerCannotHandleIsTurnedDownAndTheNextCodeIsRead() {
        AppRun run = open("lena.holm@example.com", "QR Code").scan("hello there");
        run.current(QRCodeActivity.class);
        // Free text leaves the QR screen current and shows a framework AlertDialog, which
        // ShadowDialog returns as the latest one.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Compared with the app's string resource, so a change of wording keeps the test valid.
        assertEquals(run.current().getString(R.string.unknown_qr_code), shadowOf(dialog).getTitle());

        // Try again: the next code is read.
        run.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE)).scan("dd://item/121");
        run.current(ItemDetailsFragmentActivity.class);
        assertEquals("Tidewater Labs", text(run, R.id.exhibitor_header_name));
    }

    /**
     * Taps the lead list's row of this person.
     */
    private static AppRun openLead(AppRun run, String name) {
        // Only laid-out rows are searched, because getChildCount counts attached child views, not
        // adapter items; a lead scrolled off screen is not found.
        ListView list = (ListView) ((BaseListFragment) run.current(LeadListFragmentActivity.class).getMainFragment()).getAbsListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.lead_list_item_text);
            if (text != null && name.equals(text.getText().toString())) {
                // Child views are numbered from the top of the visible window, so the adapter
                // position is the first visible position plus i.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                return run.idle();
            }
        }
        throw new AssertionError("no lead " + name);
    }
}
