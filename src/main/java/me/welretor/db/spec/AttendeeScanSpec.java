/*
 * Declares the attendee_scan table from which SquiDB builds the AttendeeScan model. Each field
 * becomes a column, syncId must not be null, and an index on sessionId serves queries that filter
 * by session.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.annotations.ColumnSpec;
import com.yahoo.squidb.annotations.TableModelSpec;
import com.yahoo.squidb.sql.Index;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * A session attendance scan. A second save with the same syncId replaces the earlier row.
 */
@TableModelSpec(className = "AttendeeScan", tableName = "attendee_scan", tableConstraint = " unique (syncId) on conflict replace")
public class AttendeeScanSpec {

    /**
     * The base content URI with the attendee scan path appended; the model reuses it as its own
     * CONTENT_URI.
     */
    public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon()
            .appendPath(BaseDatabaseTable.PATH_ATTENDEE_SCAN).build();

    private String eventId;
    private String sessionId;
    @ColumnSpec(constraints = "not null")
    private String syncId;
    private String scanId;
    private String identifier;
    private String scannedText;
    private String scannedUserId;
    private int syncStatus;
    private long updatedAt;

    public static Index[] indexes() {
        return new Index[] {
                AttendeeScan.TABLE.index("attendee_scan_session_index", AttendeeScan.SESSION_ID)
        };
    }
}
