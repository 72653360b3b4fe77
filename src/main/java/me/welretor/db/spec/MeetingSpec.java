/*
 * Declares the schema of the meeting table for SquiDB, which builds a Meeting model class from the
 * annotated fields, one column per field, including requester and member details, times and status
 * values. Rows are keyed by meetingID.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.annotations.ColumnSpec;
import com.yahoo.squidb.annotations.TableModelSpec;
import com.yahoo.squidb.sql.Index;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * With on conflict replace, inserting a row whose meetingID already exists removes the old row and
 * keeps the new one, so a repeated insert acts as an update.
 */
@TableModelSpec(className = "Meeting", tableName = "meeting", tableConstraint = " unique (meetingID)"
        + " on conflict replace")
public class MeetingSpec {

    /**
     * The URI is the shared base URI with one path segment, meeting, added.
     */
    public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon()
            .appendPath("meeting").build();

    /**
     * Not null means an insert that leaves meetingID or applicationID unset is rejected.
     */
    @ColumnSpec(constraints = "not null")
    private String meetingID;
    @ColumnSpec(constraints = "not null")
    private String applicationID;
    private String exhibitorID;
    private int exhibitorItemID;
    private int requesterID;
    private String requesterGlobalUserID;
    private String requesterFirstName;
    private String requesterLastName;
    private String requesterImageURL;
    private String requesterTitle;
    private String requesterCompany;
    private long startTime;
    private long endTime;
    private String title;
    private String location;
    private String description;
    private int statusID;
    private int memberID;
    private String memberGlobalUserID;
    private int inviteStatusID;
    private String memberFirstName;
    private String memberLastName;
    private String memberImageURL;
    private String memberTitle;
    private String memberCompany;
    private boolean isDisabled;
    private long updatedAt;

    /**
     * Names an index on the meetingID column, read through the Meeting class that SquiDB builds
     * from this spec.
     */
    public static Index[] indexes() {
        return new Index[] {
                Meeting.TABLE.index("meeting_id_index", Meeting.MEETING_I_D)
        };
    }
}
