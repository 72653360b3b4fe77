/*
 * Signs in afresh before each test, opens a meeting or an exhibitor's meeting request through the
 * app's screens, and acts on it. It then reads the server's Meetings collection to check that the
 * change arrived. meeting() finds a record by any field's value, so a new request can be found by
 * its description; invitee() reads the first member of a known meeting. The row helpers need rows
 * laid out on screen, which is why openMeeting scrolls until the place shows before clicking it.
 */
package me.welretor.ui.meetings;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.ui.requestmeeting.RequestMeetingActivity;
import me.welretor.ui.requestmeeting.RequestMeetingMainAdapter;
import me.welretor.ui.requestmeeting.RequestMeetingMainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * From the program's start: the meetings and invites, accepting, declining and cancelling
 * them, and asking an exhibitor's booth staff for a meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    /**
     * Replaced in signIn before every test, so each test drives its own launch.
     */
    private AppRun mRun;

    @BeforeClass
    public static void server() throws Exception {
        AppRun.server();
    }

    @Before
    public void signIn() {
        mRun = AppRun.launch();
        mRun.signIn("lena.holm@example.com", "secret", "Harbour Tech Summit 2030");
    }

    /**
     * The stand-in server's copy of the meeting whose field has this value.
     */
    private static JsonObject meeting(String field, String value) throws Exception {
        // The collection is parsed anew on each call, so it reflects what the app has sent so far.
        for (JsonElement meeting : new JsonParser().parse(AppRun.server().getPlatform().collectionJson("1001", "Meetings")).getAsJsonArray()) {
            JsonElement found = meeting.getAsJsonObject().get(field);
            // Only primitive fields are compared, by their string form, so a numeric MeetingID of
            // 231 matches "231". The first match wins, and null means none.
            if (found != null && found.isJsonPrimitive() && value.equals(found.getAsString())) {
                return meeting.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject invitee(String meetingId) throws Exception {
        // Throws a NullPointerException when no meeting has that id.
        return meeting("MeetingID", meetingId).getAsJsonArray("Members").get(0).getAsJsonObject();
    }

    /**
     * A view of this row of the current screen's list.
     */
    private TextView row(int position, int id) {
        RecyclerView list = (RecyclerView) mRun.view(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be read this way.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Opens Meetings and, scrolling down the list as far as needed, the meeting at this place.
     */
    private AppRun openMeeting(String location) {
        RecyclerView list = (RecyclerView) mRun.openMenu("Meetings").view(R.id.scheduledMeetings);
        // The check for the place comes before each scroll, so the loop stops as soon as the place
        // is visible or after the last position.
        for (int position = 0; !mRun.shows(location) && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            // Idling lets the list lay out the newly scrolled rows before shows() looks again.
            mRun.idle();
        }
        return mRun.clickText(location);
    }

    @Test
    public void acceptsAnInviteFromTheMeetings() throws Exception {
        openMeeting("Cafe Kai").current(MeetingActivity.class);
        // A key other than back, such as the volume, leaves the meeting open.
        mRun.current().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        mRun.idle();
        assertEquals("Omar Haddad", ((TextView) mRun.view(R.id.name)).getText().toString());
        mRun.click(R.id.accept_meeting_button);
        // After accepting, this invitee's record holds InviteStatusID 1; declining below gives 2.
        assertEquals(1, invitee("231").get("InviteStatusID").getAsInt());
        assertTrue(mRun.shows(mRun.current().getString(R.string.meeting_status_accepted)));
    }

    @Test
    public void declinesAnInviteWithAReason() throws Exception {
        openMeeting("Booth C04").click(R.id.decline_meeting_button);
        mRun.type(R.id.reasonText, "Fully booked that day").click(R.id.decline_meeting_button);
        // Declining takes two presses of the same button: the first leads to the reason field, and
        // the second sends the typed reason.
        assertEquals(2, invitee("232").get("InviteStatusID").getAsInt());
        assertTrue(mRun.shows(mRun.current().getString(R.string.meeting_declined_title)));
    }

    @Test
    public void cancelsAScheduledMeeting() throws Exception {
        openMeeting("Lounge 2").click(R.id.cancel_meeting_button);
        // Cancelling follows the same two-press pattern, and the server's record keeps both the
        // new status and the typed reason.
        mRun.type(R.id.cancel_reason_text, "The pilot moved").click(R.id.cancel_meeting_button);
        assertEquals(1, meeting("MeetingID", "233").get("StatusID").getAsInt());
        assertEquals("The pilot moved", meeting("MeetingID", "233").get("CancelReason").getAsString());
    }

    private void openMeetingRequest() {
        mRun.openMenu("Exhibitors").clickText("Tidewater Labs").click(R.id.exhibitor_profile_card_request_meeting_button);
        mRun.current(RequestMeetingActivity.class);
    }

    @Test
    public void requestsAMeetingWithBoothStaffAtTheSecondFreeTime() throws Exception {
        openMeetingRequest();
        mRun.clickText(mRun.current().getString(R.string.choose_booth_staff)).clickText("Mia Strand");
        // The description is set directly on the row's view, before Next is pressed.
        row(RequestMeetingMainAdapter.DESCRIPTION_ROW, R.id.description).setText("Buoy data for our ships");
        mRun.idle().clickMenu(R.id.next);
        // the first day's header, its first free time, its second
        TextView second = row(2, R.id.time_slot);
        // The slot's tag holds its Date; it is read before the click so the time sent can be
        // compared.
        Date time = (Date) second.getTag();
        mRun.click(second).click(R.id.send_request_button);
        assertTrue(mRun.shows(mRun.current().getString(R.string.request_sent)));

        // The literal 'Z' with the UTC zone formats the slot time the way StartTime is compared,
        // whatever the device's zone; Locale.US keeps the digits ASCII.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The new meeting has no known id, so it is found by the description typed above.
        JsonObject asked = meeting("Description", "Buoy data for our ships");
        assertNotNull(asked);
        assertEquals(utc.format(time), asked.getAsJsonObject("Time").get("StartTime").getAsString());
        assertEquals(11, asked.get("RequesterID").getAsInt());
        assertEquals(13, asked.getAsJsonArray("Members").get(0).getAsJsonObject().get("MemberID").getAsInt());
    }

    @Test
    public void nextWithoutABoothStaffMemberStaysOnTheRequest() {
        openMeetingRequest();
        row(RequestMeetingMainAdapter.DESCRIPTION_ROW, R.id.description).setText("Buoy data");
        mRun.idle().clickMenu(R.id.next);
        // Without a booth staff member, Next keeps the main request fragment, tagged "main", on
        // screen.
        assertTrue(mRun.current(RequestMeetingActivity.class).getSupportFragmentManager().findFragmentByTag("main") instanceof RequestMeetingMainFragment);
    }
}
