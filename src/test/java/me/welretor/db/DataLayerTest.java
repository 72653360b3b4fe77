/*
 * Checks what the content provider's URIs return, and in which order, after data has gone into the
 * database through DBLoader, the DAOs and the resolver. setUp registers DDProvider under the app's
 * authority for each test, so queries through mResolver reach the database built by
 * DataBaseHelper. The data is written as JSON using the server's field names and parsed with a
 * Gson set for upper camel case names and dates with a zone offset, then cached before the URIs
 * are queried. The ids, agendaIds and count helpers turn each cursor into the values that the
 * assertions compare, and close it.
 */
package me.welretor.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import me.welretor.R;
import me.welretor.api.ServiceFactory;
import me.welretor.cache.DBLoader;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DDProvider;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.db.dao.MeetingDAO;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.dao.UserDumpDAO;
import me.welretor.db.spec.SessionNote;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.db.tables.HashtagTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.DataDump;
import me.welretor.model.MeetingModel;
import me.welretor.model.User;
import me.welretor.model.UserDump;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.itemlists.UtilCursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The query rules the screens rest on: what the provider's URIs select and in which order, once
 * the server's data went in through the DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Upper camel case maps JSON names such as ListId onto fields such as listId; the Z pattern
     * parses offsets written as +0000.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

    private Context mContext;
    private ContentResolver mResolver;

    @BeforeClass
    public static void pointAtThisMachine() {
        // The services get an address on this machine before any test, so they can be built
        // without reaching a real server.
        System.setProperty(ServiceFactory.SERVER_URL_PROPERTY, "http://127.0.0.1:1");
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // Registered in every setUp because Robolectric gives each test a fresh application and
        // content resolver.
        Robolectric.setupContentProvider(DDProvider.class, mContext.getString(R.string.provider_authority));
    }

    @Test
    public void everyTableIsCreated() {
        Set<String> tables = new HashSet<>();
        // Table names are read from sqlite_master into a set, so containsAll still passes if there
        // are more tables than those listed.
        Cursor c = DataBaseHelper.getInstance(mContext).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertTrue(tables.containsAll(Arrays.asList("list", "items", "user", "activity", "search_suggest", "activity_group",
                "badges", "group_app", "connection", "item_ratings", "surveys", "survey_questions", "lead", "filter",
                "filter_reference", "notifications", "user_sync", "item_relationship", "user_group", "showups", "item_file",
                "file", "survey_reference", "global_search_table", "booth", "poll", "hashtag", "beacon_messages",
                "survey_list_mapping", "user_exhibitor_mapping", "exhibitor_portal_mapping", "photo_feed", "room", "message",
                "room_user", "channel_blocked_user", "session_channel")));
    }

    @Test
    public void listItemsComeInTheListSortOrderAndDisabledItemsGo() throws Exception {
        // Four items with DisplayOrder 3, 1, 2 and 0 in a list whose sort is by display order.
        load("{Lists:[{Id:'1',Name:'Exhibitors',Type:'EXHIBITORS',Sort:'DISPLAYORDER'}],"
                + "Items:[{Id:'10',ListId:'1',Name:'Acme',DisplayOrder:3},{Id:'11',ListId:'1',Name:'Zed',DisplayOrder:1},"
                + "{Id:'12',ListId:'1',Name:'Bolt',DisplayOrder:2},{Id:'13',ListId:'1',Name:'Gone',DisplayOrder:0}]}");
        // With no sort order given, rows come in DisplayOrder 0, 1, 2, 3, that is ids 13, 11, 12,
        // 10.
        assertEquals(Arrays.asList("13", "11", "12", "10"), ids(ItemTable.buildGetByTopicUri("1"), null));

        // a loader's cursor hears of the change, so the screen reloads
        Cursor watched = mResolver.query(ItemTable.buildGetByTopicUri("1"), UtilCursor.IItemsQuery.PROJECTION, null, null, null);
        final boolean[] changed = {false};
        // A null handler makes onChange run at once on the notifying thread, so the flag is
        // already set when load returns.
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // A partial dump holding only Id, ListId and IsDisabled is enough to take item 13 out of
        // the list.
        load("{Items:[{Id:'13',ListId:'1',IsDisabled:true}]}");
        assertTrue(changed[0]);
        watched.close();
        assertEquals(Arrays.asList("11", "12", "10"), ids(ItemTable.buildGetByTopicUri("1"), null));
        // An explicit alphabetical sort replaces the list's order: Acme, Bolt, Zed gives 10, 12,
        // 11.
        assertEquals(Arrays.asList("10", "12", "11"), ids(ItemTable.buildGetByTopicUri("1"), ItemTable.DEFAULT_SORT_ALPHA));
        // The lowercase fragment matches the capitalised name, so the search ignores case.
        assertEquals(Collections.singletonList("12"), ids(ItemTable.buildSearchUri("1", "bol"), null));
    }

    @Test
    public void agendaKeepsToItsDaysAndAppliedFilters() throws Exception {
        // Two items on the first day and one on the second; filter 50 tags items 20 and 22.
        load("{Lists:[{Id:'2',Name:'Agenda',Type:'AGENDA',Sort:'CHRONOLOGICAL'}],"
                + "Items:[{Id:'20',ListId:'2',Name:'Keynote',StartDate:'2030-05-01T09:00:00+0000',EndDate:'2030-05-01T10:00:00+0000'},"
                + "{Id:'21',ListId:'2',Name:'Lunch',StartDate:'2030-05-01T12:00:00+0000',EndDate:'2030-05-01T13:00:00+0000'},"
                + "{Id:'22',ListId:'2',Name:'Closing',StartDate:'2030-05-02T16:00:00+0000',EndDate:'2030-05-02T17:00:00+0000'}],"
                + "FilterGroups:[{Id:'5',Name:'Tracks',Type:'SessionTrack',ListId:'2'}],"
                + "Filters:[{Id:'50',Name:'Tech',Color:'#ff0000',FilterGroupId:'5',ItemIds:['20','22']}]}");
        // The day's bounds are parsed by the same Gson, so they share the stored dates' format and
        // zone.
        Date dayStart = GSON.fromJson("'2030-05-01T00:00:00+0000'", Date.class);
        Date dayEnd = GSON.fromJson("'2030-05-01T23:59:59+0000'", Date.class);

        // Item 22 starts on the next day, so only 20 and 21 fall within these bounds.
        assertEquals(Arrays.asList("20", "21"), agendaIds(ItemTable.buildAgendaUri("2", dayStart, dayEnd)));
        // one row per distinct start time; the screen groups them into days
        assertEquals(3, count(ItemTable.buildDaysInAgendaUri("2", null), null));

        ContentValues applied = new ContentValues();
        // Marks filter 50 of list 2 as applied through the provider, using the column key exactly
        // as the table names it.
        applied.put("filer_is_applied", 1);
        mResolver.update(FilterTable.CONTENT_URI, applied, "filter_id = ? AND list_id = ?", new String[]{"50", "2"});
        // Of the two items in the day, only 20 carries filter 50, so it alone remains once the
        // filter is applied.
        assertEquals(Collections.singletonList("20"), agendaIds(ItemTable.buildAgendaUri("2", dayStart, dayEnd)));
        // The status row reports both that the list has filters and that one of them is applied.
        Cursor status = mResolver.query(ItemTable.buildAgendaFilterStatusUri("2"), AgendaViewFragment.IFilterStatusQuery.PROJECTION,
                null, null, null);
        assertTrue(status.moveToFirst());
        assertEquals(1, status.getInt(AgendaViewFragment.IFilterStatusQuery.HAS_FILTERS_INDEX));
        assertEquals(1, status.getInt(AgendaViewFragment.IFilterStatusQuery.IS_FILTERED_INDEX));
        status.close();
    }

    @Test
    public void aUserKnownOnlyAsASourceKeepsTheCompleteRowAndSearchesFindIt() {
        User ada = GSON.fromJson("{Id:'7',FirstName:'Ada',LastName:'Lovelace',Title:'Engineer',Company:'Analytical'}", User.class);
        // The full profile goes in first through DBLoader.
        new DBLoader(mContext).cacheAllUsers(Collections.singletonList(ada), "1");
        // The same id then arrives from a sparse record that has an image but no title or company.
        User source = GSON.fromJson("{Id:'7',FirstName:'Ada',ImageUrl:'http://127.0.0.1/ada.png'}", User.class);
        mResolver.insert(UserTable.buildGetByUserId("7"), User.getContentValuesForUser(source, false));

        Cursor c = mResolver.query(UserTable.buildGetByUserId("7"), UtilCursor.IUserDetailsQuery.PROJECTION, null, null, null);
        assertTrue(c.moveToFirst());
        User stored = User.createUserFromCursor(c);
        c.close();
        // The company survives from the first row while the image comes from the second, so the
        // insert merges into the existing row instead of replacing it.
        assertEquals("Analytical", stored.getCompany());
        assertEquals("http://127.0.0.1/ada.png", stored.getImageUrl());

        // A partial lowercase title, a last-name fragment in full-text search and a first name for
        // mentions each find the user.
        assertEquals(1, count(UserTable.buildSearchUri("engin"), null));
        assertEquals(1, count(GlobalSearchFTSTable.builSearchUriI("lovel"), UtilCursor.IGlobalSearchQuery.PROJECTION));
        assertEquals(1, count(UserTable.buildMentionSearchUri("Ada", new ArrayList<String>()), UtilCursor.IMentionQuery.PROJECTION));
        // With id 7 in the list, the mention search leaves that user out and finds nothing.
        assertEquals(0, count(UserTable.buildMentionSearchUri("Ada", Collections.singletonList("7")), UtilCursor.IMentionQuery.PROJECTION));
    }

    @Test
    public void theUserDumpFillsTheUserContextAndADisabledActionIsRemoved() throws Exception {
        // AsyncTasks now run at once on the calling thread, so any background work started by
        // cache has ended before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        new UserDumpDAO().cache(mContext, GSON.fromJson("{Favorites:[{Id:'1',Item:{Id:'20'},IsWaitlisted:true}],"
                + "Following:[{Id:'2',User:{Id:'8'}}]}", UserDump.class));
        // Runs work posted to the main looper, such as AsyncTask results, before the cache is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        UserContextCacheImpl cache = UserContextCacheImpl.getInstance();
        assertTrue(cache.isFavorite("20"));
        assertTrue(cache.isWaitlisted("20"));
        assertTrue(cache.isFollowing("8"));
        assertEquals(Collections.singletonList("20"), cache.getFavoriteItemIds());

        // The same favorite id sent again marked disabled takes item 20 out of the user context.
        new UserDumpDAO().cache(mContext, GSON.fromJson("{Favorites:[{Id:'1',Item:{Id:'20'},IsDisabled:true}]}", UserDump.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserContextCacheImpl.getInstance().isFavorite("20"));
    }

    @Test
    public void notesAndMeetingsAreStoredOnePerSessionAndMeeting() {
        SessionNoteDAO notes = new SessionNoteDAO();
        notes.updateNoteWithSessionID(mContext, new SessionNote().setSessionID("20").setContent("first"));
        // A second update for the same session replaces the first note rather than adding another.
        notes.updateNoteWithSessionID(mContext, new SessionNote().setSessionID("20").setContent("second"));
        assertEquals("second", notes.getNoteWithSessionID(mContext, "20").getContent());
        notes.deleteNoteWithSessionID(mContext, "20");
        // After deletion the lookup returns null instead of an empty note.
        assertEquals(null, notes.getNoteWithSessionID(mContext, "20"));

        MeetingDAO meetings = new MeetingDAO();
        meetings.insertOrUpdateMeeting(mContext, GSON.fromJson("{MeetingID:'300',ApplicationID:'9',Title:'Demo',"
                + "Time:{StartTime:'2030-05-01T09:00:00+0000',EndTime:'2030-05-01T09:30:00+0000'},"
                + "Members:[{MemberID:8,InviteStatusID:0,FirstName:'Bo'}]}", MeetingModel.class));
        assertEquals("300", meetings.getAllMeetingsAsList().get(0).getMeetingID());
        // After this status update the meeting no longer appears among all meetings.
        meetings.updateMeetingInviteStatus(mContext, "300", 3, 1);
        assertTrue(meetings.getAllMeetingsAsList().isEmpty());
    }

    @Test
    public void uriHelpersTellTheirUrisApart() {
        // Each predicate accepts URIs from its own builder and rejects a neighbouring kind.
        assertTrue(UserTable.isUserSearch(UserTable.buildSearchUri("ada")));
        assertFalse(UserTable.isUserSearch(UserTable.buildGetByUserId("7")));
        assertTrue(UserTable.isUserFollowing(UserTable.buildUserFollowingUri("7")));
        assertFalse(UserTable.isUserFollowing(UserTable.buildUserFollowedByUri("7")));
        assertTrue(UserTable.isUserListUri(UserTable.buildGetUserInGroup("1")));
        assertTrue(HashtagTable.isHashtagUri(HashtagTable.CONTENT_URI.buildUpon().appendPath("tech").build()));
        assertFalse(HashtagTable.isHashtagUri(ItemTable.buildItemUri("20")));
    }

    /**
     * Parses a DataDump and caches it through DBLoader; a partial dump carries only the fields it
     * names.
     */
    private void load(String dataDumpJson) throws Exception {
        new DBLoader(mContext).cacheDataDump(GSON.fromJson(dataDumpJson, DataDump.class));
    }

    /**
     * A null sortOrder leaves the ordering to the provider.
     */
    private List<String> ids(Uri uri, String sortOrder) {
        Cursor c = mResolver.query(uri, UtilCursor.IItemsQuery.PROJECTION, null, null, sortOrder);
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(UtilCursor.IItemsQuery.ID));
        }
        c.close();
        return ids;
    }

    private List<String> agendaIds(Uri uri) {
        Cursor c = mResolver.query(uri, UtilCursor.IAgendaQuery.PROJECTION, null, null, null);
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(UtilCursor.IAgendaQuery.ITEM_ID));
        }
        c.close();
        return ids;
    }

    /**
     * A null projection asks the provider for all columns; only the row count is used.
     */
    private int count(Uri uri, String[] projection) {
        Cursor c = mResolver.query(uri, projection, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
