/*
 * Keeps meeting rows in the injected SquiDB database through three methods. One reads the meetings
 * that are not cancelled. One copies a server MeetingModel into a Meeting row. One changes only
 * the invite status and disabled flag of the rows that match a meeting id. Both write methods
 * notify Meeting.CONTENT_URI after writing, so observers of that URI query again.
 */
package me.welretor.db.dao;

import android.content.Context;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Query;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.EventConfigManager;
import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.Meeting;
import me.welretor.model.MeetingModel;

/**
 * Stores the user's meetings in the SquiDB database and notifies Meeting.CONTENT_URI on change.
 */
public class MeetingDAO {

    @Inject
    DDSquidDatabase mDatabase;

    public MeetingDAO() {
        // The injected database field stays null until this call runs, so every method depends on
        // the object having been built through this constructor.
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * The meetings that are not cancelled, earliest first.
     */
    public List<Meeting> getAllMeetingsAsList() {
        List<Meeting> meetings = new ArrayList<>();
        // A row whose disabled flag was never stored (null) counts as active, just like a row
        // stored as false.
        SquidCursor<Meeting> cursor = mDatabase.query(Meeting.class, Query.select()
                .where(Criterion.or(Meeting.IS_DISABLED.isNull(), Meeting.IS_DISABLED.eq(false)))
                .orderBy(Meeting.START_TIME.asc()));
        try {
            while (cursor.moveToNext()) {
                meetings.add(new Meeting(cursor));
            }
        } finally {
            // Closed in finally so the cursor is released even if building a Meeting from a row
            // throws.
            cursor.close();
        }
        return meetings;
    }

    /**
     * Writes the meeting with its first member as the invitee; the stored meeting of the same
     * meeting id is replaced. A meeting without an application id belongs to the current event.
     */
    public void insertOrUpdateMeeting(Context context, MeetingModel meetingModel) {
        // The new model has no row id, so SquiDB's persist writes it as an insert; any field left
        // unset below is not written to this row.
        Meeting meeting = new Meeting()
                .setMeetingID(meetingModel.getMeetingID())
                .setApplicationID(meetingModel.getApplicationID() != null ? meetingModel.getApplicationID()
                        : EventConfigManager.getInstance(context).getEventConfig().getId())
                .setExhibitorID(meetingModel.getExhibitorID())
                .setExhibitorItemID(meetingModel.getExhibitorItemID())
                .setRequesterID(meetingModel.getRequesterID())
                .setRequesterGlobalUserID(meetingModel.getRequesterGlobalUserID())
                .setRequesterFirstName(meetingModel.getRequesterFirstName())
                .setRequesterLastName(meetingModel.getRequesterLastName())
                .setRequesterImageURL(meetingModel.getRequesterImageURL())
                .setRequesterTitle(meetingModel.getRequesterTitle())
                .setRequesterCompany(meetingModel.getRequesterCompany())
                .setTitle(meetingModel.getTitle())
                .setLocation(meetingModel.getLocation())
                .setDescription(meetingModel.getDescription())
                .setStatusID(meetingModel.getStatusID())
                .setIsDisabled(meetingModel.isDisabled());
        // The time block and each of its ends may be null; each end that is present is stored as
        // the long that its getTime() returns.
        if (meetingModel.getTime() != null) {
            if (meetingModel.getTime().getStartTime() != null) {
                meeting.setStartTime(meetingModel.getTime().getStartTime().getTime());
            }
            if (meetingModel.getTime().getEndTime() != null) {
                meeting.setEndTime(meetingModel.getTime().getEndTime().getTime());
            }
        }
        // Only the first member is copied, as the invitee. With members A and B, A's fields are
        // stored and B is dropped; a null or empty list leaves the member columns unset.
        if (meetingModel.getMembers() != null && !meetingModel.getMembers().isEmpty()) {
            MeetingModel.MeetingMember member = meetingModel.getMembers().get(0);
            meeting.setMemberID(member.getMemberID())
                    .setMemberGlobalUserID(member.getMemberGlobalUserID())
                    .setInviteStatusID(member.getInviteStatusID())
                    .setMemberFirstName(member.getFirstName())
                    .setMemberLastName(member.getLastName())
                    .setMemberImageURL(member.getImageURL())
                    .setMemberTitle(member.getTitle())
                    .setMemberCompany(member.getCompany());
        }
        if (meetingModel.getUpdated() != null) {
            meeting.setUpdatedAt(meetingModel.getUpdated().getTime());
        }
        mDatabase.persist(meeting);
        // Sent after the write, so observers never query again before the new row exists.
        context.getContentResolver().notifyChange(Meeting.CONTENT_URI, null);
    }

    /**
     * Sets the invitee's status (1 accepted, 2 declined, 3 cancelled) and whether the meeting is
     * disabled (1) or not (0).
     */
    public void updateMeetingInviteStatus(Context context, String meetingId, int inviteStatusId, int isDisabled) {
        // The template sets only two columns, so the update changes just those, on every row whose
        // meeting id matches. An isDisabled of 1 gives true; any other value, such as 0 or 2,
        // gives false.
        Meeting template = new Meeting().setInviteStatusID(inviteStatusId).setIsDisabled(isDisabled == 1);
        mDatabase.update(Meeting.MEETING_I_D.eq(meetingId), template);
        context.getContentResolver().notifyChange(Meeting.CONTENT_URI, null);
    }
}
