/*
 * Represents one meeting between a requestor and a requestee as a Serializable bean, and builds
 * one from a MeetingModel through formMeetingObject. The factory turns the requester fields and
 * the first member's fields into two User objects through formMeetingUserObject. It then takes the
 * invite status from that member and fills day, time and end time from the model's time block,
 * along with location and reason. Minutes, exhibitor item, offer, exhibitor flag and response
 * exception are left at their Java defaults (0, null, false) until a setter is called.
 */
package me.welretor.model;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import me.welretor.api.services.ResponseException;

public class Meeting implements Serializable {

    private String meetingID;
    private int inviteStatusID;
    private Date day;
    private Date time;
    private Date endTime;
    private int minutes;
    private User meetingRequestor;
    private User meetingRequestee;
    private String reason;
    private String location;
    private String exhibitorItemID;
    private String offerID;
    /**
     * Stored as given through its setter; formMeetingObject never fills it.
     */
    private ResponseException responseException;
    private boolean isExhibitor;

    public boolean isExhibitor() {
        return isExhibitor;
    }

    public void setExhibitor(boolean exhibitor) {
        isExhibitor = exhibitor;
    }

    public String getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(String meetingID) {
        this.meetingID = meetingID;
    }

    public int getInviteStatusID() {
        return inviteStatusID;
    }

    public void setInviteStatusID(int inviteStatusID) {
        this.inviteStatusID = inviteStatusID;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public User getMeetingRequestee() {
        return meetingRequestee;
    }

    public void setMeetingRequestee(User meetingRequestee) {
        this.meetingRequestee = meetingRequestee;
    }

    public User getMeetingRequestor() {
        return meetingRequestor;
    }

    public void setMeetingRequestor(User meetingRequestor) {
        this.meetingRequestor = meetingRequestor;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getExhibitorItemID() {
        return exhibitorItemID;
    }

    public void setExhibitorItemID(String exhibitorItemID) {
        this.exhibitorItemID = exhibitorItemID;
    }

    /**
     * Reads and writes the offerID field even though the accessor names say targeted offer, so
     * serialized forms carry the field name offerID.
     */
    public String getTargetedOfferID() {
        return offerID;
    }

    public void setTargetedOfferID(String targetedOfferID) {
        offerID = targetedOfferID;
    }

    public ResponseException getResponseException() {
        return responseException;
    }

    public void setResponseException(ResponseException responseException) {
        this.responseException = responseException;
    }

    @Override
    public String toString() {
        // Prints only day, the two users, time, reason, location and minutes; the meeting ID,
        // invite status, end time, exhibitor data and offer are left out.
        return "Meeting{" +
                "day=" + day +
                ", meetingRequestor=" + meetingRequestor +
                ", meetingRequestee=" + meetingRequestee +
                ", time=" + time +
                ", reason='" + reason + '\'' +
                ", location='" + location + '\'' +
                ", minutes=" + minutes +
                '}';
    }

    /**
     * The model, its time block and a non-empty member list are all dereferenced without checks,
     * so a null time or an empty members list makes this throw instead of returning a partial
     * Meeting.
     */
    public static Meeting formMeetingObject(@NonNull MeetingModel meetingModel) {
        Meeting meeting = new Meeting();
        meeting.setMeetingID(meetingModel.getMeetingID());
        // The requester ID arrives as a number and String.valueOf turns it into User's string id,
        // for example 42 becomes "42".
        User requesterUser = formMeetingUserObject(String.valueOf(meetingModel.getRequesterID()), meetingModel.getRequesterFirstName(), meetingModel.getRequesterLastName(), meetingModel.getRequesterImageURL(), meetingModel.getRequesterTitle(), meetingModel.getRequesterCompany());
        meeting.setMeetingRequestor(requesterUser);
        // The first member is taken as the invitee
        MeetingModel.MeetingMember inviteeMember = meetingModel.getMembers().get(0);
        User requesteeUser = formMeetingUserObject(String.valueOf(inviteeMember.getMemberID()), inviteeMember.getFirstName(), inviteeMember.getLastName(), inviteeMember.getImageURL(), inviteeMember.getTitle(), inviteeMember.getCompany());
        meeting.setMeetingRequestee(requesteeUser);
        // The invite status comes from the invitee member's own entry, not from any status held on
        // the meeting model as a whole.
        meeting.setInviteStatusID(inviteeMember.getInviteStatusID());
        // Day and time both receive the start time, so they hold the same instant; only the end
        // time comes from a separate value.
        meeting.setDay(meetingModel.getTime().getStartTime());
        meeting.setTime(meetingModel.getTime().getStartTime());
        meeting.setEndTime(meetingModel.getTime().getEndTime());
        meeting.setLocation(meetingModel.getLocation());
        meeting.setReason(meetingModel.getDescription());
        return meeting;
    }

    private static User formMeetingUserObject(final String userId, final String fName, final String lName, final String imageUrl, final String title, final String company) {
        // The fifth argument passes null. Id and names are then set again explicitly, and title
        // and company are set only here, so the returned User carries all six values given.
        User meetingUser = User.createUserForCircularPersonView(userId, fName, lName, imageUrl, null);
        meetingUser.setFirstName(fName);
        meetingUser.setLastName(lName);
        meetingUser.setUserId(userId);
        meetingUser.setTitle(title);
        meetingUser.setCompany(company);
        return meetingUser;
    }

}
