/*
 * Walks the item lists end to end through AppRun. Before each test, the device is given a browser
 * for two file URLs and a fresh run signs in. Each test then opens a list from the drawer and
 * reads its rows off the ListView. rows, firstText and clickRow see only the rows the ListView has
 * laid out, which is why openMenu scrolls the drawer first. Opened files are checked through
 * mRun.otherApps, whose entries' data holds the opened URL, in the order they were sent.
 */
package me.welretor.ui.itemlists;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.appcompat.R.id;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start: topic lists from the menu, their search filter, an item and
 * its bookmark under Favorites, a speaker and their session with its files, and a files list.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * A new run per test, created and signed in by signIn.
     */
    private AppRun mRun;

    @BeforeClass
    public static void server() throws Exception {
        // Fetches the shared server once before any test runs; the tests reach it only through the
        // app.
        AppRun.server();
    }

    @Before
    public void signIn() {
        // the device has a browser for the files and links
        for (String url : Arrays.asList("https://example.com/keynote.pdf", "https://example.com/venue.pdf")) {
            // Each entry matches only a view intent for that exact URL, so another file link would
            // need its own entry.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        }
        mRun = AppRun.launch();
        mRun.signIn("lena.holm@example.com", "secret", "Harbour Tech Summit 2030");
    }

    @Test
    public void aTopicListComesInSectionsAndItsFilterNarrowsItDownToTheEmptyView() {
        openMenu("Sponsors");
        // Sections come as a letter header followed by its items, so the header letters sit
        // between the names.
        assertEquals(Arrays.asList("B", "Bergen Maritime Fund", "H", "Harbour Authority", "N", "Nordic Freight"), rows());

        // The search field is appcompat's search view text, typed into after the search menu item
        // is opened.
        mRun.click(R.id.menu_search).type(id.search_src_text, "fund");
        // 'fund' leaves one name, and its section header stays with it.
        assertEquals(Arrays.asList("B", "Bergen Maritime Fund"), rows());

        mRun.type(id.search_src_text, "no such sponsor");
        // With nothing left, the list view goes GONE and the empty text, named after the list,
        // takes its place.
        assertEquals(View.GONE, mRun.view(R.id.base_list_list).getVisibility());
        assertTrue(mRun.view(R.id.empty_list_textview).isShown());
        assertEquals("No Sponsors", ((TextView) mRun.view(R.id.empty_list_textview)).getText().toString());
    }

    @Test
    public void aBookmarkedItemIsFoundUnderFavorites() {
        openMenu("Favorites");
        // Before anything is bookmarked, Favorites shows its empty message.
        assertEquals("Nothing bookmarked yet", ((TextView) mRun.view(R.id.empty_list_textview)).getText().toString());
        assertTrue(mRun.view(R.id.empty_list_textview).isShown());

        openMenu("Sponsors");
        clickRow("Harbour Authority");
        mRun.current(ItemDetailsFragmentActivity.class);
        assertEquals("Harbour Authority", ((TextView) mRun.view(R.id.name_item_details_textView)).getText().toString());
        // Bookmarks the sponsor from its details screen; going back and reopening Favorites then
        // shows it in its own section.
        mRun.clickText("Add to my favorite");

        back();
        openMenu("Favorites");
        assertEquals(Arrays.asList("H", "Harbour Authority"), rows());
    }

    @Test
    public void aSpeakersSessionOpensWithItsFilesAndAFilesListOpensAFile() {
        mRun.openMenu("Speakers");
        // Speakers are grouped and sorted by surname: Berg comes before Marsh even though Ada
        // comes before Tomas.
        assertEquals(Arrays.asList("B", "Tomas Berg", "M", "Ada Marsh"), rows());
        clickRow("Tomas Berg");
        assertEquals("Port Director, Nordhavn Port", ((TextView) mRun.view(R.id.speaker_title_textView)).getText().toString());

        mRun.clickText("Opening Keynote: Harbours of Data");
        assertEquals("Main Hall", ((TextView) mRun.view(R.id.collapsable_about_location)).getText().toString());
        mRun.clickText("Keynote slides");
        // The slides open in another app; the first recorded entry carries the file's URL.
        assertEquals(Uri.parse("https://example.com/keynote.pdf"), mRun.otherApps.get(0).getData());

        // Two back presses leave the session and the speaker before the drawer is used again.
        back();
        back();
        openMenu("Documents");
        // This list has no section headers; its rows take their text from the file name view.
        assertEquals(Arrays.asList("Summit website", "Venue guide"), rows());
        View venueGuide = ((ListView) mRun.view(R.id.base_list_list)).getChildAt(1);
        // The row's touch interceptor view is tapped rather than the row itself; the second
        // recorded entry carries the venue guide's URL.
        mRun.click(venueGuide.findViewById(R.id.touch_interceptor));
        assertEquals(Uri.parse("https://example.com/venue.pdf"), mRun.otherApps.get(1).getData());
    }

    @Test
    public void theAgendasFilterLeavesOnlyTheSessionsItNames() {
        mRun.openMenu("Agenda").clickMenu(R.id.menu_filter);
        AlertDialog filters = (AlertDialog) ((DialogFragment) ((FragmentActivity) mRun.current()).getSupportFragmentManager()
                .findFragmentByTag("filter")).getDialog();
        ListView choices = filters.getListView();
        assertEquals("Sensing", ((TextView) choices.getChildAt(0)).getText().toString());
        // Ticks the first choice, 'Sensing', then confirms with the positive button.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        mRun.click(filters.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("Filtering on", ((AppCompatActivity) mRun.current()).getSupportActionBar().getSubtitle().toString());
        ViewPager days = (ViewPager) mRun.view(R.id.pager);
        List<String> sessions = new ArrayList<>();
        // Each day page is brought up and idled so its list is laid out before its rows are read.
        for (int page = 0; page < days.getAdapter().getCount(); page++) {
            days.setCurrentItem(page);
            mRun.idle();
            RecyclerView day = (RecyclerView) ((FragmentStatePagerAdapter) days.getAdapter()).getItem(page).getView()
                    .findViewById(R.id.agenda_list_recycler_view);
            for (int i = 0; i < day.getChildCount(); i++) {
                View title = day.getChildAt(i).findViewById(R.id.agenda_list_item_title_text);
                // Only rows with a session title count, so day headers and other rows are skipped.
                if (title != null) {
                    sessions.add(((TextView) title).getText().toString());
                }
            }
        }
        // Across all days, only one session is left.
        assertEquals(Arrays.asList("Sensors on the Seabed"), sessions);
    }

    /**
     * Scrolls the drawer's menu down to its last entries, where these lists are, and opens one.
     */
    private void openMenu(String title) {
        ListView menu = (ListView) mRun.view(R.id.navigation_microapps_list);
        // A ListView creates rows only for what is visible, so the drawer is scrolled to its end
        // before the entry is looked up by title.
        menu.setSelection(menu.getCount() - 1);
        mRun.idle().openMenu(title);
    }

    private void back() {
        mRun.current().onBackPressed();
        mRun.idle();
    }

    /**
     * The texts of the list's rows and section headers, in order.
     */
    private List<String> rows() {
        ListView list = (ListView) mRun.view(R.id.base_list_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section headers are bare TextViews; other rows hand their text view to firstText.
            TextView text = (TextView) (row instanceof TextView ? row : firstText(row));
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private static View firstText(View view) {
        // The generic item text is tried before the file name, which covers the item and file rows
        // used here; any other row fails the test.
        for (int id : new int[]{R.id.generic_list_item_text, R.id.file_name_textView}) {
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        throw new AssertionError("a row without text: " + view);
    }

    /**
     * Taps the list row that shows this text.
     */
    private void clickRow(String text) {
        ListView list = (ListView) mRun.view(R.id.base_list_list);
        int position = rows().indexOf(text);
        View row = list.getChildAt(position);
        // Converts the child index to an adapter position by adding the first visible position,
        // then idles so the click's result settles.
        list.performItemClick(row, list.getFirstVisiblePosition() + position, list.getItemIdAtPosition(position));
        mRun.idle();
    }
}
