/*
 * Defines the lead table of scanned contacts, holding their details, sync bookkeeping (synced and
 * syncing flags, retry count, next try time) and scan metadata. It also builds URIs for the lead
 * list, for one lead by server id and for one lead by temp id. Both ids are unique with
 * replace-on-conflict, so a row written under either id supersedes the stored row that carries it.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the leads the user scanned. A lead is known by its temp id until
 * the server gives it an id; either id replaces the stored row of the same lead.
 */
public class LeadsTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LEAD).build();

    public interface LeadColumns {
        String FIRST_NAME = "lead_first_name";
        String LAST_NAME = "lead_last_name";
        String UPDATED = "lead_updated";
        String LEAD_ID = "lead_id";
        String IDENTIFIER = "lead_identifer";
        String SYNCED = "lead_synced";
        String IMAGE_URL = "lead_image_url";
        String TITLE = "lead_title";
        String USER_ID = "lead_user_id";
        String NOTES = "lead_notes";
        String EMAIL = "lead_email";
        String SCANNED_DATA = "lead_scanned_data";
        String IS_SYNCING = "lead_is_syncing";
        String TEMP_ID = "lead_temp_id";
        String SCANNED_AT = "lead_scanned_at";
        String TRY_NEXT_TIME = "lead_try_next_time";
        String SCAN_TYPE = "lead_scan_type";
        String SOURCE = "lead_source";
        String SYNC_RETRIES = "lead_sync_retries";
        String COMPANY = "lead_company";
        String CAPTURER_ID = "lead_capturer_id";
        String QUALIFICATION = "lead_qualification";
    }

    /**
     * The leads the current user scanned.
     */
    public static Uri buidLeadsListUri() {
        return CONTENT_URI.buildUpon().appendPath(PATH_LIST).build();
    }

    public static Uri buildLeadForId(String leadId) {
        // The server id sits directly after the base as one segment. The temp id form puts the
        // PATH_LEAD_TEMP marker first, so the two shapes differ by segment count.
        return CONTENT_URI.buildUpon().appendPath(leadId).build();
    }

    public static Uri buildLeadFortempId(String tempId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_LEAD_TEMP).appendPath(tempId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // Unlike the other tables here, this uses IF NOT EXISTS, so calling it when the lead table
        // already exists does nothing and leaves the existing columns as they are. Both lead_id
        // and lead_temp_id are unique with replace. SQLite treats NULLs as distinct, so many leads
        // with no server id yet can coexist. If a new row matches one stored row by lead_id and
        // another by lead_temp_id, both are removed before the insert, leaving one row. Columns
        // the insert omits fall back to defaults, for example lead_sync_retries to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS lead ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LeadColumns.FIRST_NAME + " TEXT, "
                + LeadColumns.LAST_NAME + " TEXT, "
                + LeadColumns.UPDATED + " INTEGER DEFAULT 0, "
                + LeadColumns.LEAD_ID + " TEXT, "
                + LeadColumns.IDENTIFIER + " TEXT, "
                + LeadColumns.SYNCED + " INTEGER DEFAULT 0, "
                + LeadColumns.IMAGE_URL + " TEXT, "
                + LeadColumns.TITLE + " TEXT, "
                + LeadColumns.USER_ID + " TEXT, "
                + LeadColumns.NOTES + " TEXT, "
                + LeadColumns.EMAIL + " TEXT, "
                + LeadColumns.SCANNED_DATA + " TEXT, "
                + LeadColumns.IS_SYNCING + " INTEGER DEFAULT 0, "
                + LeadColumns.TEMP_ID + " TEXT, "
                + LeadColumns.SCANNED_AT + " INTEGER DEFAULT 0, "
                + LeadColumns.TRY_NEXT_TIME + " INTEGER DEFAULT 0, "
                + LeadColumns.SCAN_TYPE + " INTEGER DEFAULT 0, "
                + LeadColumns.SOURCE + " INTEGER DEFAULT 0, "
                + LeadColumns.SYNC_RETRIES + " INTEGER DEFAULT 0, "
                + LeadColumns.COMPANY + " TEXT, "
                + LeadColumns.CAPTURER_ID + " TEXT, "
                + LeadColumns.QUALIFICATION + " TEXT, "
                + "UNIQUE (lead_id) ON CONFLICT REPLACE, UNIQUE (lead_temp_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS lead");
    }
}
