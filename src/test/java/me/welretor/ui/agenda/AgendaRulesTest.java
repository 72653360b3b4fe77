/*
 * Checks agenda rules against a real DDProvider filled from a JSON data dump, with no screens
 * involved. AgendaLoader builds day pages and the My Agenda list, NestedAgendaListFragment picks a
 * scroll position, and ContextualButtonManager judges time windows around a session. Before every
 * test, setUp registers the provider and caches the dump. The loaders then read those rows back
 * through the provider, and the helpers at the end turn loaded rows into id lists or build bare
 * sessions.
 */
package me.welretor.ui.agenda;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.api.ServiceFactory;
import me.welretor.cache.DBLoader;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.DataDump;
import me.welretor.model.Item;
import me.welretor.ui.agenda.details.ContextualButtonManager;
import me.welretor.util.DateUtils;
import me.welretor.views.ColoredButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The day and time rules the agenda lists rest on: which sessions a day page holds, how My Agenda
 * groups its sessions under day headers, where a day list scrolls to, and when a session's page
 * offers bookmarking, check-in or rating.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaRulesTest {

    /**
     * Maps capitalised JSON keys such as StartDate onto the model's fields and reads dates with a
     * numeric offset, so '+0000' parses as UTC. Gson's lenient reading also accepts the
     * single-quoted JSON with unquoted keys used below.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    /**
     * One minute in milliseconds, used for the time offsets below.
     */
    private static final long MINUTE = 60 * 1000;

    private Context mContext;

    @BeforeClass
    public static void pointAtThisMachine() {
        // Sends any request the app makes to port 1 on the loopback address, so these tests stay
        // on this machine.
        System.setProperty(ServiceFactory.SERVER_URL_PROPERTY, "http://127.0.0.1:1");
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Registers DDProvider under the app's authority, so DBLoader's writes and AgendaLoader's
        // queries reach it through the content resolver.
        Robolectric.setupContentProvider(DDProvider.class, mContext.getString(R.string.provider_authority));
        // A late evening session, which is next morning in Tokyo, the next day's two, and one of
        // another list.
        new DBLoader(mContext).cacheDataDump(GSON.fromJson("{Lists:[{Id:'1',Name:'Agenda',Type:'AGENDA',Sort:'CHRONOLOGICAL'}],"
                + "Items:[{Id:'11',ListId:'1',Name:'Night talk',StartDate:'2030-06-10T23:00:00+0000',EndDate:'2030-06-10T23:45:00+0000'},"
                + "{Id:'12',ListId:'1',Name:'Lunch',StartDate:'2030-06-11T12:00:00+0000',EndDate:'2030-06-11T13:00:00+0000'},"
                + "{Id:'13',ListId:'1',Name:'Keynote',StartDate:'2030-06-11T13:00:00+0000',EndDate:'2030-06-11T14:00:00+0000'},"
                + "{Id:'14',ListId:'2',Name:'Elsewhere',StartDate:'2030-06-11T13:00:00+0000',EndDate:'2030-06-11T14:00:00+0000'}]}",
                DataDump.class));
    }

    @Test
    public void aDayPageHoldsItsListsSessionsOfThatDayInTheEventsZone() throws Exception {
        // In UTC, 'Night talk' at 23:00 falls on the 10th and the rest fall on the 11th. Item 14
        // never shows because it belongs to list 2.
        assertEquals(Arrays.asList("11"), ids(day("2030-06-10", "UTC")));
        assertEquals(Arrays.asList("12", "13"), ids(day("2030-06-11", "UTC")));
        // Tokyo is nine hours ahead, so 23:00 UTC becomes 08:00 on the 11th, and 12:00 and 13:00
        // UTC become 21:00 and 22:00. The 10th is therefore empty and the 11th holds all three
        // sessions in start order.
        assertEquals(Arrays.asList(), ids(day("2030-06-10", "Asia/Tokyo")));
        assertEquals(Arrays.asList("11", "12", "13"), ids(day("2030-06-11", "Asia/Tokyo")));
    }

    @Test
    public void myAgendaPutsEachDayHeaderBeforeThatDaysBookmarkedSessions() {
        UserContextCacheImpl cache = UserContextCacheImpl.getInstance();
        // The bookmarks go in as 13, 11, 12, while the expected rows are in start order, so the
        // order under test is the loader's, not this one.
        for (String id : new String[] { "13", "11", "12" }) {
            cache.setFavorite(id, true);
        }
        // My Agenda's days follow the device's zone.
        TimeZone deviceZone = TimeZone.getDefault();
        // setDefault is process-wide; the finally block restores the device zone even when loading
        // throws, so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        List<AgendaViewModel> rows;
        try {
            rows = new AgendaLoader(mContext, cache.getFavoriteItemIds(), AgendaLoader.AGENDA_LIST_BY_ITEMIDS).loadInBackground();
        } finally {
            TimeZone.setDefault(deviceZone);
        }
        List<String> shown = new ArrayList<>();
        for (AgendaViewModel row : rows) {
            // Header rows contribute their formatted day and item rows their item id, so one list
            // checks both the grouping and the order.
            shown.add(row.type == AgendaViewModel.DATE_TYPE ? row.dayString : row.item.getId());
        }
        assertEquals(Arrays.asList("Monday, Jun 10, 2030", "11", "Tuesday, Jun 11, 2030", "12", "13"), shown);
    }

    @Test
    public void aDayListScrollsToTheFirstSessionNotOverYet() {
        // The sessions are placed relative to the current time, so the expected position holds
        // whenever the test runs.
        long now = System.currentTimeMillis();
        AgendaViewModel over = session(now - 120 * MINUTE, now - 60 * MINUTE);
        AgendaViewModel running = session(now - 30 * MINUTE, now + 30 * MINUTE);
        AgendaViewModel later = session(now + 60 * MINUTE, now + 120 * MINUTE);
        NestedAgendaListFragment list = new NestedAgendaListFragment();
        // 'over' ended an hour ago and 'running' ends in 30 minutes, so index 1 is the first
        // session not yet over. With every session over, the expected position is -1.
        assertEquals(1, list.getCurrentEventPosition(Arrays.asList(over, running, later), -1));
        assertEquals(-1, list.getCurrentEventPosition(Arrays.asList(over, over), -1));
    }

    @Test
    public void aSessionOffersBookmarkingUntilHalfAnHourBeforeAndRatingFromFiveMinutesBeforeItsEnd() {
        ContextualButtonManager buttons = new ContextualButtonManager(new ColoredButton(mContext), mContext, null);
        Date start = new Date(1906797600000L);
        Date end = new Date(start.getTime() + 60 * MINUTE);
        // At 31 minutes before the start the session still counts as before the event, but at
        // exactly 30 it does not, so bookmarking needs more than 30 minutes left.
        assertTrue(buttons.isBeforeEvent(start, new Date(start.getTime() - 31 * MINUTE)));
        assertFalse(buttons.isBeforeEvent(start, new Date(start.getTime() - 30 * MINUTE)));
        // At 5 minutes before the end the session is not yet 'after', but at 4 it is, so rating
        // opens once fewer than 5 minutes remain.
        assertFalse(buttons.isAfterEvent(end, new Date(end.getTime() - 5 * MINUTE)));
        assertTrue(buttons.isAfterEvent(end, new Date(end.getTime() - 4 * MINUTE)));
    }

    private List<AgendaViewModel> day(String day, String eventTimeZone) throws Exception {
        // Loads one day page of list '1' for the given event zone; the day string is parsed with
        // the app's year-month-day format.
        return new AgendaLoader(mContext, DateUtils.DATE_FORMAT.YEAR_MONTH_DAY.getDate(day), "1", null, eventTimeZone,
                AgendaLoader.AGENDA_LIST_FRAGMENT_IDENTIFIER).loadInBackground();
    }

    private static List<String> ids(List<AgendaViewModel> rows) {
        List<String> ids = new ArrayList<>();
        for (AgendaViewModel row : rows) {
            ids.add(row.item.getId());
        }
        return ids;
    }

    /**
     * Only start and end are set, which is all the scroll-position rule is given here.
     */
    private static AgendaViewModel session(long start, long end) {
        Item item = new Item();
        item.setStartDate(new Date(start));
        item.setEndDate(new Date(end));
        return new AgendaViewModel(item);
    }
}
