/*
 * Signs in and opens the agenda before every test, then drives the day pager, session pages and
 * dialogs through AppRun. The tests check the server's Favorites, Ratings and outbox, the local
 * note store, and the alarm and notification shadows. Day pages are reached by selecting the pager
 * page, idling and taking the RecyclerView of that page's fragment. Session pages open by tapping
 * a row found by its title. The reminder test fires the scheduled alarm's PendingIntent itself,
 * then reads the notification that results.
 */
package me.welretor.ui.agenda;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.ui.notes.NewNoteActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agenda from the program's start: a day's sessions bookmarked into My Agenda and onto the
 * server, a past session rated, a note kept only when it has text, and the reminder before a
 * bookmarked session.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest {

    /**
     * Set once in the class setup and read for the Favorites, Ratings and outbox checks.
     */
    private static StandInServer sServer;
    private AppRun mRun;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppRun.server();
    }

    @Before
    public void openTheAgenda() {
        // A new run for each test, so every test starts from the app's start.
        mRun = AppRun.launch();
        mRun.signIn("lena.holm@example.com", "any password", "Harbour Tech Summit 2030");
        mRun.openMenu("Agenda");
    }

    @Test
    public void twoSessionsBookmarkedOnTheSecondDayShowInMyAgendaAndOnTheServer() {
        // Page 1 is the second day, and its title comes from the pager adapter.
        assertEquals("Mon, Jun 10", ((ViewPager) mRun.view(R.id.pager)).getAdapter().getPageTitle(1));
        RecyclerView day = day(1);
        // Each row's add button bookmarks that session; the server is read right after both taps.
        mRun.click(AppRun.agendaRow(day, "Opening Keynote: Harbours of Data").findViewById(R.id.agenda_list_item_add_to_agenda_button));
        mRun.click(AppRun.agendaRow(day, "Sensors on the Seabed").findViewById(R.id.agenda_list_item_add_to_agenda_button));
        String favorites = sServer.getPlatform().collectionJson("1001", "Favorites");
        // The substring relies on ItemId being written just before UserId.
        assertTrue(favorites, favorites.contains("\"ItemId\":\"101\",\"UserId\":\"11\""));
        assertTrue(favorites, favorites.contains("\"ItemId\":\"102\",\"UserId\":\"11\""));

        // The tap only asks the panel to expand; it moves as frames are drawn, so drawFrames must
        // run before the check.
        mRun.click(R.id.panel_header);
        drawFrames();
        assertTrue(((SlidingUpPanelLayout) mRun.view(R.id.sliding_layout)).isPanelExpanded());
        // My Agenda has its own RecyclerView with the same id, so the lookup is scoped to its
        // container.
        RecyclerView myAgenda = (RecyclerView) mRun.view(R.id.my_agenda_fragment_container).findViewById(R.id.agenda_list_recycler_view);
        // Child 0 is the day's section header, with the full date.
        assertEquals("Monday, Jun 10, 2030", ((TextView) myAgenda.getChildAt(0).findViewById(R.id.date_section_header_text)).getText());
        // Called only for the lookup, as a check that both sessions are listed; the returned rows
        // are unused.
        AppRun.agendaRow(myAgenda, "Opening Keynote: Harbours of Data");
        AppRun.agendaRow(myAgenda, "Sensors on the Seabed");
    }

    @Test
    public void aPastSessionIsRatedAndReviewedFromItsPage() {
        openSession(0, "Online Warm-up: Ports in Numbers");
        TabLayout tabs = (TabLayout) mRun.view(R.id.tab_layout);
        assertEquals("About", tabs.getTabAt(0).getText());
        assertEquals("Activity", tabs.getTabAt(1).getText());

        // Rating takes two dialogs in order: the stars, then a comment dialog that appears after
        // the stars are confirmed.
        mRun.clickText("Rate and review");
        AlertDialog stars = dialog("RatingDialogFragment");
        AppRun.find(stars.getWindow().getDecorView(), RatingBar.class).setRating(4);
        mRun.click(stars.getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog review = dialog("CommentDialogFragment");
        AppRun.find(review.getWindow().getDecorView(), EditText.class).setText("Good figures.");
        mRun.click(review.getButton(DialogInterface.BUTTON_POSITIVE));
        String ratings = sServer.getPlatform().collectionJson("1001", "Ratings");
        assertTrue(ratings, ratings.contains("\"ItemId\":\"104\",\"UserId\":\"11\""));
        // The stars and the comment end up in one record for item 104.
        assertTrue(ratings, ratings.contains("\"Rating\":4,\"Comments\":\"Good figures.\""));

        // Leaving and reopening the page makes the button show the stored rating instead of the
        // prompt.
        mRun.current().onBackPressed();
        mRun.idle();
        openSession(0, "Online Warm-up: Ports in Numbers");
        assertEquals("You rated this 4 stars", button());
    }

    @Test
    public void aNoteIsKeptOnlyWithTextAndIsEmailed() {
        openSession(2, "Workshop: Mapping Tides");
        mRun.clickText("Add note");
        // Whitespace only, which counts as no text, so done must save nothing.
        mRun.type(R.id.add_new_note, "  ");
        done();
        // No local note exists for session 103, and the card shows the empty-state text.
        assertNull(new SessionNoteDAO().getNoteWithSessionID(mRun.current(), "103"));
        assertEquals("You have no notes for this session yet.", text(R.id.note_card_text));

        mRun.clickText("Add note");
        mRun.type(R.id.add_new_note, "Bring the tide tables.");
        done();
        assertEquals("Bring the tide tables.", text(R.id.note_card_text));
        mRun.clickText("Email note");
        // Emailing puts one message to the signed-in address into the server's outbox, with the
        // note as its body.
        assertTrue(sServer.getPlatform().outboxJson().contains(
                "{\"To\":\"lena.holm@example.com\",\"Subject\":\"Your session note\",\"Body\":\"Bring the tide tables.\"}"));
    }

    @Test
    public void aSessionBookmarkedFromItsPageRemindsTenMinutesBeforeItStarts() throws Exception {
        openSession(2, "Workshop: Mapping Tides");
        mRun.clickText("Add to my schedule");
        assertTrue(sServer.getPlatform().collectionJson("1001", "Favorites").contains("\"ItemId\":\"103\",\"UserId\":\"11\""));
        assertEquals("Remove from my schedule", button());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The reminder is the alarm whose PendingIntent action is the session id; if several
            // match, the last wins, and if none match, the next line throws NullPointerException.
            if ("103".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                reminder = alarm;
            }
        }
        // 2030-06-11 14:00 UTC, less ten minutes
        assertEquals(1907416800000L - 600000L, reminder.triggerAtTime);
        // Sending the PendingIntent stands in for the alarm going off; idle lets the receiver post
        // the notification.
        reminder.operation.send();
        mRun.idle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the session id, 103.
        Notification shown = shadowOf(notifications).getNotification(103);
        assertEquals("Workshop: Mapping Tides", shadowOf(shown).getContentTitle());
        assertEquals("Starts at 2:00 PM", shadowOf(shown).getContentText());
    }

    private RecyclerView day(int page) {
        ViewPager pager = (ViewPager) mRun.view(R.id.pager);
        pager.setCurrentItem(page);
        mRun.idle();
        // Selecting the page and idling lets the pager lay out that page before getItem's fragment
        // view is searched for the list.
        return (RecyclerView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView()
                .findViewById(R.id.agenda_list_recycler_view);
    }

    private void openSession(int page, String title) {
        mRun.click(AppRun.agendaRow(day(page), title));
        mRun.current(ItemDetailsFragmentActivity.class);
    }

    private void done() {
        // The note editor's done action is clicked through the shadow activity's options menu,
        // then idle lets the save finish.
        shadowOf(mRun.current(NewNoteActivity.class)).clickMenuItem(R.id.action_done);
        mRun.idle();
    }

    private String text(int id) {
        return ((TextView) mRun.view(id)).getText().toString();
    }

    private String button() {
        // The contextual button's first child holds its label, for example "You rated this 4
        // stars".
        return ((TextView) ((ViewGroup) mRun.view(R.id.session_about_contextual_button)).getChildAt(0)).getText().toString();
    }

    private AlertDialog dialog(String tag) {
        FragmentActivity activity = (FragmentActivity) mRun.current();
        // Dialog fragments are found by tag in the current activity's support fragment manager;
        // the cast fails if that activity is not a FragmentActivity.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The panel slides as the screen is drawn, frame by frame.
     */
    private void drawFrames() {
        // A 480 by 800 bitmap gives the decor view a canvas; each of the 30 passes draws once and
        // idles, so the slide advances step by step.
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            mRun.current().getWindow().getDecorView().draw(new Canvas(screen));
            mRun.idle();
        }
    }
}
