/*
 * Drives the whole app through AppRun against the shared server. Each test launches the app, signs
 * in, opens the same channel from the drawer and acts on the screen. It then checks both what the
 * chat list shows and what the server keeps, read back as JSON collections. The platform is
 * fetched once per class and held in sPlatform, which the tests also use to post messages as
 * attendee 12. Because stored messages outlast a test, the channel checks look at the last two
 * rows or use contains rather than comparing the whole chat.
 */
package me.welretor.ui.channels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.welretor.AppRun;
import me.welretor.R;
import stubserver.EventPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Messaging from the program's start: a topic channel from the drawer, a message the server pushes
 * over its web socket, a direct message opened from an attendee's profile card, and blocking.
 * Each test signs in as its own attendee, as the stand-in server keeps its rooms between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * The text of the channel's row in the Channels list, which openChannel taps.
     */
    private static final String CHANNEL = "Harbour chat";
    private static EventPlatform sPlatform;

    @BeforeClass
    public static void server() throws Exception {
        sPlatform = AppRun.server().getPlatform();
    }

    @Test
    public void joinsATopicChannelAndSendsTwoMessagesThatShowInOrder() {
        AppRun run = openChannel("lena.holm@example.com");
        // Before joining, the compose area is hidden; tapping the join button reveals it.
        assertFalse(run.view(R.id.message_compose_container).isShown());

        run.click(R.id.message_compose_join_button);
        assertTrue(run.view(R.id.message_compose_container).isShown());
        send(run, "First one");
        send(run, "Second one");

        List<String> shown = shownMessages(run);
        // Only the last two rows are compared, because earlier tests may have left messages in
        // this room.
        assertEquals(Arrays.asList("First one", "Second one"), shown.subList(shown.size() - 2, shown.size()));
        // The server's stored messages must keep the same order: the first body appears earlier in
        // the JSON than the second.
        String kept = sPlatform.collectionJson("1001", "Messages");
        assertTrue(kept.indexOf("First one") < kept.indexOf("Second one"));
        // The join is expected to append the signer's id, 11, after the members already in the
        // room.
        assertTrue(sPlatform.collectionJson("1001", "Rooms").contains("\"Members\":[12,13,11]"));
    }

    @Test
    public void aMessageTheServerPushesShowsInTheOpenChannel() {
        AppRun run = openChannel("mia.strand@example.com");
        // Posts as attendee 12 into room '196' from the server side, so the text reaches the app
        // only by the server's push.
        sPlatform.sendMessage("1001", "196", "12", "Ferry leaves at six");
        // Idles the app up to 20 times, stopping early once the message shows; if it never
        // arrives, the assert below fails.
        for (int i = 0; i < 20 && !shownMessages(run).contains("Ferry leaves at six"); i++) {
            run.idle();
        }
        assertTrue(shownMessages(run).contains("Ferry leaves at six"));
    }

    @Test
    public void opensADirectMessageFromAProfileCardAndSendsOne() {
        // The message is posted before the channel opens, so it is already in the chat when the
        // profile card is looked for.
        sPlatform.sendMessage("1001", "196", "12", "Anyone for coffee?");
        AppRun run = openChannel("mia.strand@example.com");
        Activity channel = run.current();
        run.click(profileCard(run, "Anyone for coffee?").getDialog().findViewById(R.id.chat));
        // The card's chat button must open a new screen rather than stay on the channel.
        assertNotSame(channel, run.current());
        send(run, "Me! At the pier?");

        // The direct chat is titled with the other attendee's name and holds only the one message
        // just sent.
        assertEquals("Omar Haddad", ((AppCompatActivity) run.current()).getSupportActionBar().getTitle().toString());
        assertEquals(Collections.singletonList("Me! At the pier?"), shownMessages(run));
        String kept = sPlatform.collectionJson("1001", "Messages");
        // The stored message carries sender 13 and a TEXT body, and nothing from 13 went to room
        // 196, so the direct message did not land in the topic channel.
        assertTrue(kept.contains("\"UserId\":13,\"Type\":\"TEXT\",\"Data\":{\"Body\":\"Me! At the pier?\"}"));
        assertFalse(kept.contains("\"Room_id\":196,\"UserId\":13"));
    }

    @Test
    public void blocksTheAttendeeFromTheProfileCard() {
        sPlatform.sendMessage("1001", "196", "12", "Slides are up");
        AppRun run = openChannel("jonas.lund@example.com");
        DialogFragment card = profileCard(run, "Slides are up");
        run.click(card.getDialog().findViewById(R.id.block));
        // Blocking asks for confirmation in an AlertDialog; the most recently shown dialog is
        // taken and its positive button tapped.
        run.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // After confirming, the card's button label switches to the blocked text, and the server
        // records blocker 14 against user 12.
        assertEquals(run.current().getString(R.string.blocked), text(card.getDialog(), R.id.block_button_text));
        assertTrue(sPlatform.collectionJson("1001", "Blocked").contains("\"BlockerId\":\"14\",\"UserId\":\"12\""));
    }

    @Test
    public void aBlockTappedByMistakeIsAskedAboutAndCanBeCancelled() {
        sPlatform.sendMessage("1001", "196", "12", "Who has a charger?");
        AppRun run = openChannel("lena.holm@example.com");
        DialogFragment card = profileCard(run, "Who has a charger?");
        run.click(card.getDialog().findViewById(R.id.block));
        // The negative button cancels: the label stays on the block text and no block by 11 is
        // stored.
        run.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));

        assertEquals(run.current().getString(R.string.block), text(card.getDialog(), R.id.block_button_text));
        assertFalse(sPlatform.collectionJson("1001", "Blocked").contains("\"BlockerId\":\"11\""));
    }

    private static AppRun openChannel(String email) {
        AppRun run = AppRun.launch();
        // Signs in with the shared password for the named event, then opens Channels from the
        // drawer and taps the channel.
        run.signIn(email, "secret", "Harbour Tech Summit 2030");
        run.openMenu("Channels");
        return run.clickText(CHANNEL);
    }

    private static void send(AppRun run, String text) {
        // type returns the run, so the tap on the send button chains onto it.
        run.type(R.id.message_compose_edit_text, text).click(R.id.message_compose_send_button);
    }

    /**
     * Taps the avatar beside this message of another attendee and returns the card it opens.
     */
    private static DialogFragment profileCard(AppRun run, String message) {
        ViewGroup list = (ViewGroup) run.view(R.id.chat_view_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches on the sender text view, which other attendees' rows carry; every row
            // showing the message gets its avatar tapped.
            if (message.equals(text(row, R.id.chat_text_view_sender))) {
                run.click(row.findViewById(R.id.chat_profile_pic_view));
            }
        }
        // The card is the DialogFragment tagged 'Profile_Card'; findFragmentByTag returns null if
        // no card was added.
        return (DialogFragment) ((FragmentActivity) run.current()).getSupportFragmentManager().findFragmentByTag("Profile_Card");
    }

    /**
     * The messages of the chat as they stand on the screen, top to bottom.
     */
    private static List<String> shownMessages(AppRun run) {
        ViewGroup list = (ViewGroup) run.view(R.id.chat_view_messages);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Rows are sorted by their y position, so the list reads top to bottom whatever the child
        // order.
        Collections.sort(rows, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return Float.compare(a.getY(), b.getY());
            }
        });
        List<String> shown = new ArrayList<>();
        for (View row : rows) {
            String own = text(row, R.id.chat_text_view_user);
            // A row with a user text is counted by that text, otherwise by its sender text, so
            // both kinds of message row appear.
            shown.add(own != null ? own : text(row, R.id.chat_text_view_sender));
        }
        return shown;
    }

    private static String text(Object parent, int id) {
        // Searches a Dialog and a View the same way. A missing id yields null rather than an
        // exception, which shownMessages relies on to tell row kinds apart.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
