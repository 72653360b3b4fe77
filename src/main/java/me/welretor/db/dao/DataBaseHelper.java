/*
 * Manages the plain SQLite database "Flock_DB" through one process-wide helper. It creates the
 * tables for lists, items, users, surveys, leads, search, beacons, photo feed and chat rooms. The
 * version passed to SQLiteOpenHelper is the app's versionCode, so an app update leads to
 * onUpgrade, which drops and recreates every table, leads included. Each drop also clears API
 * preferences and sync times kept by StateManager. clearDatabase does the same but keeps the leads
 * table, and clearUserTables resets only the sync and notification tables.
 */
package me.welretor.db.dao;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.BoothTable;
import me.welretor.db.tables.ConnectionTable;
import me.welretor.db.tables.ExhibitorPortalMappingTable;
import me.welretor.db.tables.FileTable;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.HashtagTable;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.PhotoFeedTable;
import me.welretor.db.tables.PollTable;
import me.welretor.db.tables.SearchSuggestTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.SurveyListMappingTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.db.tables.channnel.SessionRoomMappingTable;
import me.welretor.util.DDLog;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Used only when the package info lookup fails. Otherwise the app's versionCode replaces it.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String FLOCK_DB = "Flock_DB";
    private static final String TAG = "DDDatabase";

    /**
     * Filled lazily by getInstance. It is public and non-final, so other code can also read or
     * assign it.
     */
    public static DataBaseHelper sInstance;

    /**
     * The application context keeps the long-lived helper from holding on to an Activity. The
     * version is computed from the given context before the superclass constructor runs.
     */
    private DataBaseHelper(Context context) {
        super(context.getApplicationContext(), FLOCK_DB, null, getDatabaseVersion(context));
    }

    /**
     * synchronized so that two threads making the first call at once create only one helper. The
     * context passed on later calls is ignored.
     */
    public static synchronized DataBaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataBaseHelper(context);
        }
        return sInstance;
    }

    /**
     * Passes false, so lead rows survive a clear, unlike on an upgrade.
     */
    public void clearDatabase(SQLiteDatabase db) {
        dropAndRecreateTables(db, false);
    }

    /**
     * Each table is dropped before it is created. Only these two tables are reset, and all other
     * data stays.
     */
    public void clearUserTables(SQLiteDatabase db) {
        UserSyncTable.dropTable(db);
        NotificationsTable.dropTable(db);

        UserSyncTable.createTable(db);
        NotificationsTable.createTable(db);
    }

    @Override
    @TargetApi(16)
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    /**
     * Runs when the database file is first created, and again at the end of every
     * dropAndRecreateTables. The global search trigger is created right after its FTS table, and
     * any table added here needs a matching drop below.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        ListTable.createTable(db);
        ItemTable.createTable(db);
        UserTable.createTable(db);
        ActivityTable.createTable(db);
        SearchSuggestTable.createTable(db);
        ActivityGroupTable.createTable(db);
        BadgesTable.createTable(db);
        GroupTable.createTable(db);
        ConnectionTable.createTable(db);
        ItemRatingsTable.createTable(db);
        SurveyTable.createTable(db);
        SurveyQuestionsTable.createTable(db);
        LeadsTable.createTable(db);
        FilterTable.createTable(db);
        FilterReferencesTable.createTable(db);
        NotificationsTable.createTable(db);
        UserSyncTable.createTable(db);
        ItemRelationshipTable.createTable(db);
        UserGroupsTable.createTable(db);
        ShowupTable.createTable(db);
        ItemFileTable.createTable(db);
        FileTable.createTable(db);
        SurveyReferenceTable.createTable(db);
        GlobalSearchFTSTable.createTable(db);
        GlobalSearchFTSTable.createGlobalSearchDataTrigger(db);
        BoothTable.createTable(db);
        PollTable.createTable(db);
        HashtagTable.createTable(db);
        BeaconMessagesTable.createTable(db);
        SurveyListMappingTable.createTable(db);
        UserExhibitorMappingTable.createTable(db);
        ExhibitorPortalMappingTable.createTable(db);
        PhotoFeedTable.createTable(db);
        RoomTable.createTable(db);
        MessageTable.createTable(db);
        RoomUserTable.createTable(db);
        ChannelBlockUserTable.createTable(db);
        SessionRoomMappingTable.createTable(db);

    }

    /**
     * Because the version is the versionCode, going from 61700 to 61800 drops and recreates every
     * table, leads included, and all cached data is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion != oldVersion) {
            DDLog.w(TAG, "Destroying old data during upgrade");
            dropAndRecreateTables(db, true);
        }
    }

    /**
     * Static because it is evaluated inside the constructor's super(...) call, before any instance
     * method may run.
     */
    private static int getDatabaseVersion(Context context) {
        int dbVersion = DATABASE_VERSION;
        PackageInfo info;

        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            dbVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DDLog.e(TAG, e.getLocalizedMessage(), e);
        }

        return dbVersion;
    }

    // The leads table is only dropped when dropLeadsTable is set, as on version changes
    private void dropAndRecreateTables(SQLiteDatabase db, boolean dropLeadsTable) {
        //drop tables
        ItemTable.dropTable(db);
        ListTable.dropTable(db);
        UserTable.dropTable(db);
        ActivityTable.dropTable(db);
        ActivityGroupTable.dropTable(db);
        SearchSuggestTable.dropTable(db);
        BadgesTable.dropTable(db);
        GroupTable.dropTable(db);
        ConnectionTable.dropTable(db);
        ItemRatingsTable.dropTable(db);
        SurveyTable.dropTable(db);
        SurveyQuestionsTable.dropTable(db);
        // On a plain clear, onCreate still calls LeadsTable.createTable afterwards, on a table
        // that was kept.
        if (dropLeadsTable) {
            LeadsTable.dropTable(db);
        }
        FilterTable.dropTable(db);
        FilterReferencesTable.dropTable(db);
        NotificationsTable.dropTable(db);
        UserSyncTable.dropTable(db);
        ItemRelationshipTable.dropTable(db);
        UserGroupsTable.dropTable(db);
        ShowupTable.dropTable(db);
        ItemFileTable.dropTable(db);
        FileTable.dropTable(db);
        SurveyReferenceTable.dropTable(db);
        GlobalSearchFTSTable.dropTable(db);
        BoothTable.dropTable(db);
        PollTable.dropTable(db);
        HashtagTable.dropTable(db);
        BeaconMessagesTable.dropTable(db);
        SurveyListMappingTable.dropTable(db);
        UserExhibitorMappingTable.dropTable(db);
        ExhibitorPortalMappingTable.dropTable(db);
        PhotoFeedTable.dropTable(db);
        RoomTable.dropTable(db);
        MessageTable.dropTable(db);
        RoomUserTable.dropTable(db);
        ChannelBlockUserTable.dropTable(db);
        SessionRoomMappingTable.dropTable(db);

        // Uses the application singleton rather than the database's context, and runs on every
        // drop, whether from a clear or an upgrade.
        StateManager.clearAPISharedPref(WelreTorApplication.getInstance());
        StateManager.clearSyncTime(WelreTorApplication.getInstance());

        //recreate tables
        onCreate(db);
    }

    /**
     * Column-name constants, visible only within this package.
     */
    interface BusinessSearchColumns {
        String TOPIC_ID = "topic_id";
        String ITEM_ID = "item_id";
        String BODY = "body";
    }

}
