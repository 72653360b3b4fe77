/*
 * Mirrors the nested shape of a LinkedIn profile as plain fields with getters and no setters, so
 * it is filled only from outside its methods. Unlike the other models, it extends no base class
 * and is not Serializable.
 */
package me.welretor.model;

import java.util.List;

/**
 * The LinkedIn profile fields that fill a user's profile.
 */
public class LinkedInProfile {

    private String firstName;
    private String lastName;
    private String emailAddress;
    private String pictureUrl;
    private String publicProfileUrl;
    private Position positions;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    public Position getPositions() {
        return positions;
    }

    /**
     * Positions come as an object wrapping a values list; each Value gives a title and a Company
     * whose name is reached through getCompany().getName(), and any level may be null.
     */
    public static class Position {
        private List<Value> values;

        public List<Value> getValues() {
            return values;
        }
    }

    public static class Value {
        private String title;
        private Company company;

        public String getTitle() {
            return title;
        }

        public Company getCompany() {
            return company;
        }
    }

    public static class Company {
        private String name;

        public String getName() {
            return name;
        }
    }
}
