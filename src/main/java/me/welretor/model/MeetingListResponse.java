/*
 * Describes one meeting as it arrives in a list response: requester details, title, location, a
 * start and end time block, a status, and the invited members. MeetingTime and MeetingMember are
 * non-static inner classes, so each instance belongs to an enclosing response.
 * MeetingStartDateComparator sorts responses by start time, reading through getTime().
 */
package me.welretor.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

public class MeetingListResponse implements Serializable {


    private static final long serialVersionUID = 1L;

    private String meetingID;
    private int requesterID;
    private String requesterFirstName;
    private String requesterLastName;
    private String requesterImageURL;
    private String requesterCompany;
    private String requesterTitle;
    private String title;
    private String location;
    /**
     * The comparator reads this without a null check, so sorting needs every response to carry a
     * time block with a start time.
     */
    private MeetingTime time;
    private String description;
    private int statusID;
    private List<MeetingMember> members;

    public int getRequesterID() {
        return requesterID;
    }

    public void setRequesterID(int requesterID) {
        this.requesterID = requesterID;
    }

    public MeetingTime getTime() {
        return time;
    }

    public void setTime(MeetingTime time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatusID() {
        return statusID;
    }

    public void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    public List<MeetingMember> getMembers() {
        return members;
    }

    public void setMembers(List<MeetingMember> members) {
        this.members = members;
    }

    public String getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(String meetingID) {
        this.meetingID = meetingID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Has getters only; its two fields are package-visible and there is no setter, so nothing
     * outside the package can assign them directly.
     */
    public class MeetingTime implements Serializable {

        Date startTime;
        Date endTime;

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }

    public class MeetingMember implements Serializable {

        private int memberID;
        private int inviteStatusID;
        private String firstName;
        private String lastName;
        private String title;
        private String company;
        private String imageURL;

        public int getMemberID() {
            return memberID;
        }

        public int getInviteStatusID() {
            return inviteStatusID;
        }

        public void setInviteStatusID(int inviteStatusID) {
            this.inviteStatusID = inviteStatusID;
        }

        public String getFirstName() {
            // A null, empty or whitespace-only name comes back as "", for example "   " gives "".
            // Requester names above have no such fallback and can return null.
            return StringUtils.isNotBlank(firstName) ? firstName : "";
        }

        public String getLastName() {
            return StringUtils.isNotBlank(lastName) ? lastName : "";
        }

        public String getTitle() {
            return title;
        }

        public String getCompany() {
            return company;
        }

        public String getImageURL() {
            return imageURL;
        }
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

    public String getRequesterCompany() {
        return requesterCompany;
    }

    public String getRequesterTitle() {
        return requesterTitle;
    }

    /**
     * Orders responses ascending by start time: a meeting at 09:00 sorts before one at 10:00
     * (returns -1), and identical instants return 0, so a stable sort keeps their input order.
     */
    public static class MeetingStartDateComparator implements Comparator<MeetingListResponse> {

        @Override
        public int compare(MeetingListResponse one, MeetingListResponse another) {
            // Date.before and after compare millisecond values, so two starts one millisecond
            // apart are not treated as equal.
            if (one.getTime().getStartTime().before(another.getTime().getStartTime())) {
                return -1;
            } else if (one.getTime().getStartTime().after(another.getTime().getStartTime())) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
