/*
 * Plain holder of an account's email, name, company, title and picture Uri, filled through setters
 * and read through getters.
 */
package me.welretor;

import android.net.Uri;

/**
 * An account found on the device (email, and the owner's profile when it has one), offered to
 * pre-fill the sign-in and profile screens.
 */
public class SigninAccount {

    /**
     * Every field starts null and each setter stores its argument unchecked, so readers must allow
     * any of them, email included, to be null.
     */
    private String email;
    private String firstName;
    private String lastName;
    private String company;
    private String title;
    /**
     * The Uri is kept as given; nothing here opens it or checks what it points to.
     */
    private Uri profilePictureUri;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }

    public void setProfilePictureUri(Uri profilePictureUri) {
        this.profilePictureUri = profilePictureUri;
    }
}
