package me.welretor.ui.agenda;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.ui.agenda.details.view.HorizontalPersonListView;

/**
 * The "favorite" context of an upcoming-session feed card: the bookmarked session about to start
 * and some of the people attending it. Field names are the JSON keys.
 */
public class UpcomingSessions implements Serializable {

    private String id;
    private String name;
    private String location;
    private Date startTime;
    private int attendingCount;
    private List<Attendee> attendees;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getAttendingCount() {
        return attendingCount;
    }

    public List<Attendee> getAttendees() {
        return attendees == null ? new ArrayList<Attendee>() : attendees;
    }

    /**
     * One attending person, shown in the card's face pile.
     */
    public static class Attendee implements HorizontalPersonListView.Person, Serializable {
        private String id;
        private String name;
        private String imageUrl;

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public PersonType getPersonType() {
            return PersonType.ATTENDEE;
        }
    }
}
