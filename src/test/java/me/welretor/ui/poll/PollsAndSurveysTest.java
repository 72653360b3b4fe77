/*
 * Runs the app through AppRun, signed in as a different user per test, and follows polls and
 * surveys from the list to the server. A poll is found in the Polls list and again through an
 * Agenda session's tab, answered, and counted on the results screen after its countdown. A survey
 * is answered through its pager. Answers are checked in the server's PollAnswers and SurveyAnswers
 * collections. The view helpers at the end find rows by exact visible text, search only the views
 * a list has laid out, and tap a row as the list's own item click would.
 */
package me.welretor.ui.poll;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.SurveyFinishedFragmentActivity;
import me.welretor.ui.SurveyPagerFragmentActivity;
import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start: a poll listed under Polls and in its session's polls tab,
 * answered there, with its results counting the answer; a survey of three questions answered to
 * its finished screen and onto the server; and a survey answered before, which opens no more.
 */
@RunWith(RobolectricTestRunner.class)
public class PollsAndSurveysTest {

    /**
     * The poll's question, used to find its row in both lists.
     */
    private static final String POLL = "Which talk are you most looking forward to?";
    /**
     * Kept from server() so the tests can read the collections the app writes to.
     */
    private static StandInServer sServer;

    @BeforeClass
    public static void server() throws Exception {
        sServer = AppRun.server();
    }

    private static AppRun open(String email, String menu) {
        AppRun run = AppRun.launch();
        // Every user signs in to the same event; which user is picked decides, for example,
        // whether a survey was answered before.
        run.signIn(email, "secret", "Harbour Tech Summit 2030");
        return run.openMenu(menu);
    }

    @Test
    public void aPollFromItsSessionsTabIsAnsweredAndItsResultsCountTheAnswer() {
        AppRun run = open("omar.haddad@example.com", "Polls");
        // Child 0 is the first row laid out, which here is the poll.
        View row = ((ListView) run.view(R.id.poll_list)).getChildAt(0);
        assertEquals(POLL, text(row, R.id.poll_list_item_name));
        assertEquals("Open", text(row, R.id.poll_list_item_status));

        run.openMenu("Agenda");
        ViewPager days = (ViewPager) run.view(R.id.pager);
        days.setCurrentItem(1);
        // Idling lets the pager set up the second day's page before its list is read.
        run.idle();
        RecyclerView day = (RecyclerView) ((FragmentStatePagerAdapter) days.getAdapter()).getItem(1).getView()
                .findViewById(R.id.agenda_list_recycler_view);
        run.click(row(day, "Opening Keynote: Harbours of Data"));
        TabLayout tabs = (TabLayout) run.view(R.id.tab_layout);
        assertEquals("Polls", tabs.getTabAt(2).getText());
        // TabLayout's first child holds the tab views, so child 2 there is the tab whose text was
        // just checked.
        run.click(((ViewGroup) tabs.getChildAt(0)).getChildAt(2));
        tapRow(run, (ListView) run.view(R.id.poll_list), POLL);
        run.current(PollFragmentActivity.class);
        assertEquals("0 Responses", text(run.current().getWindow().getDecorView(), R.id.poll_number_of_responses));

        run.clickText("Mapping Tides").click(R.id.poll_bottom_button);
        assertTrue(run.view(R.id.poll_answer_2).isSelected());
        // A plain substring test: it depends on the two keys standing side by side, in that order,
        // with no spaces.
        assertTrue(sServer.getPlatform().collectionJson("1001", "PollAnswers")
                .contains("\"PollId\":\"161\",\"UserId\":\"12\""));
        // The countdown ring runs out as the screen draws its frames, and the results are read again.
        Animation countdown = run.view(R.id.poll_bottom_button_progress).getAnimation();
        // The first call fixes the animation's start time, and the looper's clock then moves 11
        // seconds on. The second call, at that later time, finds the animation at its end, so its
        // end is handled as on a real frame.
        countdown.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        countdown.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        // Lets the results screen load and draw before it is read.
        run.idle();
        assertEquals("Poll results", ((AppCompatActivity) run.current()).getSupportActionBar().getTitle());
        assertEquals("1 Response", text(run.current().getWindow().getDecorView(), R.id.poll_number_of_responses));
        // One response out of one, given to answer 2, yields 100% for it and 0% for answer 1.
        assertEquals("100%", text(run.view(R.id.poll_answer_2), R.id.poll_answer_percent));
        assertEquals("0%", text(run.view(R.id.poll_answer_1), R.id.poll_answer_percent));
    }

    @Test
    public void aSurveyOfThreeQuestionsIsAnsweredToTheEndAndReachesTheServer() {
        AppRun run = open("jonas.lund@example.com", "Surveys");
        tapRow(run, (ListView) run.view(R.id.base_list_list), "Summit feedback");
        run.current(StartSurveyFragmentActivity.class);
        assertEquals("Three quick questions about the summit.", text(run.current().getWindow().getDecorView(), R.id.survey_description));
        run.click(R.id.start_survey_button);

        assertEquals("Question 1 of 3", title(run.current(SurveyPagerFragmentActivity.class)));
        // page() is looked up again at each step because the pager's current question changes
        // after each submit.
        assertEquals("What should we do better next year?", text(page(run), R.id.survey_question_name));
        ((EditText) page(run).findViewById(R.id.survey_question_answer)).setText("Longer coffee breaks");
        run.click(page(run).findViewById(R.id.survey_question_submit));

        assertEquals("Question 2 of 3", title(run.current()));
        run.clickText("The web").click(page(run).findViewById(R.id.survey_question_submit));
        assertEquals("Which days were you here?", text(page(run), R.id.survey_question_name));
        // Two choices are ticked before a single submit, and the server keeps both in one answer
        // record.
        run.clickText("Monday").clickText("Wednesday").click(page(run).findViewById(R.id.survey_question_submit));

        run.current(SurveyFinishedFragmentActivity.class);
        assertEquals("Survey submitted", title(run.current()));
        assertEquals("10 Points earned", text(run.current().getWindow().getDecorView(), R.id.survey_points));
        List<String> answers = new ArrayList<>();
        for (JsonElement answer : new JsonParser().parse(sServer.getPlatform().collectionJson("1001", "SurveyAnswers")).getAsJsonArray()) {
            JsonObject record = answer.getAsJsonObject();
            // Only this user's records are kept, in the order the server lists them.
            if ("14".equals(record.get("UserId").getAsString())) {
                // Responses is added as a JsonElement, whose toString gives compact JSON such as
                // ["Monday","Wednesday"].
                answers.add(record.get("QuestionId").getAsString() + " " + record.get("Responses"));
            }
        }
        assertEquals(Arrays.asList("1651 [\"Longer coffee breaks\"]", "1652 [\"The web\"]", "1653 [\"Monday\",\"Wednesday\"]"), answers);
    }

    @Test
    public void aSurveyAnsweredBeforeIsListedCompletedAndOpensNoMore() {
        AppRun run = open("mia.strand@example.com", "Surveys");
        ListView surveys = (ListView) run.view(R.id.base_list_list);
        // answered on another device: listed as completed, without the started or new icon
        assertEquals(View.GONE, row(surveys, "Summit feedback").findViewById(R.id.survey_complete_icon).getVisibility());
        tapRow(run, surveys, "Summit feedback");
        // Tapping a completed survey leaves the app on the main screen, still showing the list.
        run.current(BaseNavigationDrawerFragmentActivity.class);
        assertTrue(run.shows("Summit feedback"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(android.app.Activity activity) {
        // Throws a NullPointerException if the activity has no support action bar or its title is
        // null.
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /**
     * The survey's question on screen.
     */
    private static View page(AppRun run) {
        ViewPager pager = (ViewPager) run.view(R.id.pager);
        // The tag has the form that FragmentPagerAdapter gives the page at a position, so this
        // finds the question fragment at the pager's current item.
        return ((FragmentActivity) run.current()).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
    }

    private static View row(ViewGroup list, String text) {
        // Only children that are laid out are searched, so a row scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View match = find(list.getChildAt(i), text);
            if (match != null) {
                return list.getChildAt(i);
            }
        }
        // Throwing an AssertionError reports a missing row as a test failure naming its text.
        throw new AssertionError("no row " + text);
    }

    private static View find(View view, String text) {
        // The text must match exactly, case included.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The search is depth first in child order, so the first matching view found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View match = find(((ViewGroup) view).getChildAt(i), text);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    private static void tapRow(AppRun run, ListView list, String text) {
        View row = row(list, text);
        // A ListView's children are only the rows laid out, so the row's adapter position is the
        // first visible position plus its child index.
        int position = list.indexOfChild(row);
        // performItemClick calls the list's item click listener as a real tap would, and idling
        // lets the opened screen start.
        list.performItemClick(row, list.getFirstVisiblePosition() + position, list.getItemIdAtPosition(position));
        run.idle();
    }
}
