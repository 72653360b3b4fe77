/*
 * Checks list rules by querying DDProvider directly through the content resolver, with no screens.
 * setUp registers the provider on a fresh database and caches a small dump with three lists. ids
 * reads back the item ids a URI yields, in cursor order. The item names and dates make each
 * expected order point to one rule only.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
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
import java.util.List;

import me.welretor.R;
import me.welretor.api.ServiceFactory;
import me.welretor.cache.DBLoader;
import me.welretor.db.dao.DDProvider;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.DataDump;

import static org.junit.Assert.assertEquals;

/**
 * The rules the item lists rest on: the list's own sort order, what the list's search filter
 * matches, and which bookmarks the favorites list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    private Context mContext;

    @BeforeClass
    public static void pointAtThisMachine() {
        // Sends any request the app makes to port 1 on the loopback address, so these tests stay
        // on this machine.
        System.setProperty(ServiceFactory.SERVER_URL_PROPERTY, "http://127.0.0.1:1");
    }

    @Before
    public void setUp() throws Exception {
        // the process-wide helper outlives a test's application: start on a database of its own
        DataBaseHelper.sInstance = null;
        mContext = RuntimeEnvironment.getApplication();
        // Registers DDProvider under the app's authority, so the dump's writes and the queries
        // below reach it.
        Robolectric.setupContentProvider(DDProvider.class, mContext.getString(R.string.provider_authority));
        // Uses the same JSON mapping as the app's dump: capitalised keys and offset dates. List 3
        // has no Sort, and list 1's items carry only end dates.
        new DBLoader(mContext).cacheDataDump(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().fromJson("{Lists:["
                        + "{Id:'1',Name:'Workshops',Type:'REGULAR',Sort:'CHRONOLOGICAL'},"
                        + "{Id:'2',Name:'Agenda',Type:'AGENDA',Sort:'CHRONOLOGICAL'},"
                        + "{Id:'3',Name:'Sponsors',Type:'REGULAR'}],"
                        + "Items:[{Id:'10',ListId:'1',Name:'Late',Description:'Knots',EndDate:'2030-05-02T10:00:00+0000'},"
                        + "{Id:'11',ListId:'1',Name:'Early',Description:'Ropes',EndDate:'2030-05-01T10:00:00+0000'},"
                        + "{Id:'20',ListId:'2',Name:'Keynote on knots',StartDate:'2030-05-01T09:00:00+0000',EndDate:'2030-05-01T10:00:00+0000'},"
                        + "{Id:'30',ListId:'3',Name:'Zeta'},{Id:'31',ListId:'3',Name:'alpha'}]}", DataDump.class));
    }

    @Test
    public void aListKeepsItsOwnSortOrderAndAListWithoutOneIsAlphabetical() {
        // List 1 is chronological: Early ends on May 1 and Late on May 2, so 11 comes before 10
        // even though 10 was loaded first.
        assertEquals(Arrays.asList("11", "10"), ids(ItemTable.buildGetByTopicUri("1"), null));
        // List 3 has no sort, so it falls back to names. 'alpha' before 'Zeta' shows the
        // comparison ignores case, since plain character order puts 'Z' before 'a'.
        assertEquals(Arrays.asList("31", "30"), ids(ItemTable.buildGetByTopicUri("3"), null));
    }

    @Test
    public void theSearchFilterMatchesNameOrDescriptionWithinTheListAndABlankOneMatchesAll() {
        // 'knot' matches item 10's description 'Knots' regardless of case. 'Keynote on knots' also
        // contains it but is in list 2, so the search stays within list 1.
        assertEquals(Arrays.asList("10"), ids(ItemTable.buildSearchUri("1", "knot"), ItemTable.DEFAULT_SORT_ALPHA));
        // A single space counts as blank and returns all of list 1, here in name order: Early,
        // then Late.
        assertEquals(Arrays.asList("11", "10"), ids(ItemTable.buildSearchUri("1", " "), ItemTable.DEFAULT_SORT_ALPHA));
        assertEquals(new ArrayList<String>(), ids(ItemTable.buildSearchUri("1", "nothing like it"), null));
    }

    @Test
    public void favoritesLeaveSessionsToMyAgenda() {
        // Of 10, 20 and 31, item 20 is in the agenda list and is dropped. The rest go by name,
        // 'alpha' before 'Late', again ignoring case.
        assertEquals(Arrays.asList("31", "10"), ids(ItemTable.buildItemListUri(Arrays.asList("10", "20", "31")),
                ItemTable.DEFAULT_SORT_ALPHA));
    }

    private List<String> ids(Uri uri, String sortOrder) {
        // A null sort order leaves the order to the provider's default for that URI; the cursor is
        // closed once it has been read.
        Cursor c = mContext.getContentResolver().query(uri, UtilCursor.IItemsQuery.PROJECTION, null, null, sortOrder);
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(UtilCursor.IItemsQuery.ID));
        }
        c.close();
        return ids;
    }
}
