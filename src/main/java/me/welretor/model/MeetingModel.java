/*
 * Builds the meeting model from a stored Meeting row, copying the requester and meeting fields.
 * The row's member columns become a one-element members list, and its start and end times go into
 * their own time holder. Nullable numbers from the row become 0 and nullable flags become false,
 * so the int getters never face a null. The nested MeetingTime and MeetingMember expose getters
 * only; this constructor writes their private fields directly, which Java permits from the
 * enclosing class.
 */
package me.welretor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.db.spec.Meeting;

/**
 * A meeting between the requester and its members, as the server sends it and as the agenda
 * shows it from the stored meeting.
 */
public class MeetingModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String meetingID;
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
    private String title;
    private String location;
    private String description;
    private int statusID;
    private MeetingTime time;
    private List<MeetingMember> members;

    /**
     * The stored meeting holds one member, the invitee.
     */
    public MeetingModel(Meeting meeting) {
        meetingID = meeting.getMeetingID();
        applicationID = meeting.getApplicationID();
        exhibitorID = meeting.getExhibitorID();
        // intValue maps a missing id or status to 0, so 0 here can mean either absent or a real 0.
        exhibitorItemID = intValue(meeting.getExhibitorItemID());
        requesterID = intValue(meeting.getRequesterID());
        requesterGlobalUserID = meeting.getRequesterGlobalUserID();
        requesterFirstName = meeting.getRequesterFirstName();
        requesterLastName = meeting.getRequesterLastName();
        requesterImageURL = meeting.getRequesterImageURL();
        requesterTitle = meeting.getRequesterTitle();
        requesterCompany = meeting.getRequesterCompany();
        title = meeting.getTitle();
        location = meeting.getLocation();
        description = meeting.getDescription();
        statusID = intValue(meeting.getStatusID());
        // A new time holder is always created, so getTime() is non-null for stored meetings, while
        // a missing start or end stays a null Date.
        time = new MeetingTime();
        time.startTime = meeting.getStartTime() == null ? null : new Date(meeting.getStartTime());
        time.endTime = meeting.getEndTime() == null ? null : new Date(meeting.getEndTime());
        // The flat member columns of the row become one MeetingMember; its ids and invite status
        // also default to 0 when null.
        MeetingMember member = new MeetingMember();
        member.memberID = intValue(meeting.getMemberID());
        member.memberGlobalUserID = meeting.getMemberGlobalUserID();
        member.inviteStatusID = intValue(meeting.getInviteStatusID());
        member.firstName = meeting.getMemberFirstName();
        member.lastName = meeting.getMemberLastName();
        member.imageURL = meeting.getMemberImageURL();
        member.title = meeting.getMemberTitle();
        member.company = meeting.getMemberCompany();
        // A fresh mutable list is made for each model; getMembers hands it out without copying, so
        // callers can change it.
        members = new ArrayList<>();
        members.add(member);
        // Null-safe unboxing: a missing disabled flag counts as enabled instead of throwing.
        isDisabled = meeting.isDisabled() != null && meeting.isDisabled();
        // Epoch milliseconds become a Date; a missing value keeps updated null.
        updated = meeting.getUpdatedAt() == null ? null : new Date(meeting.getUpdatedAt());
    }

    /**
     * Unboxes with 0 for null, since unboxing a null Integer directly would throw a
     * NullPointerException.
     */
    private static int intValue(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * A meeting is known by its meeting id.
     */
    @Override
    public String getId() {
        return meetingID;
    }

    public String getMeetingID() {
        return meetingID;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public String getExhibitorID() {
        return exhibitorID;
    }

    public int getExhibitorItemID() {
        return exhibitorItemID;
    }

    public int getRequesterID() {
        return requesterID;
    }

    public String getRequesterGlobalUserID() {
        return requesterGlobalUserID;
    }

    public String getRequesterFirstName() {
        return requesterFirstName;
    }

    public String getRequesterLastName() {
        return requesterLastName;
    }

    public String getRequesterImageURL() {
        return requesterImageURL;
    }

    public String getRequesterTitle() {
        return requesterTitle;
    }

    public String getRequesterCompany() {
        return requesterCompany;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public int getStatusID() {
        return statusID;
    }

    public MeetingTime getTime() {
        return time;
    }

    public List<MeetingMember> getMembers() {
        return members;
    }

    /**
     * Start and end of a meeting; either may be null.
     */
    public static class MeetingTime implements Serializable {

        private static final long serialVersionUID = 1L;

        private Date startTime;
        private Date endTime;

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }

    /**
     * One participant of a meeting with their invite status; here it is built from the stored
     * row's member columns.
     */
    public static class MeetingMember implements Serializable {

        private static final long serialVersionUID = 1L;

        private int memberID;
        private String memberGlobalUserID;
        private int inviteStatusID;
        private String firstName;
        private String lastName;
        private String imageURL;
        private String title;
        private String company;

        public int getMemberID() {
            return memberID;
        }

        public String getMemberGlobalUserID() {
            return memberGlobalUserID;
        }

        public int getInviteStatusID() {
            return inviteStatusID;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getImageURL() {
            return imageURL;
        }

        public String getTitle() {
            return title;
        }

        public String getCompany() {
            return company;
        }
    }
}
