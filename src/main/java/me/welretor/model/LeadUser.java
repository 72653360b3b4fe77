package me.welretor.model;

import android.content.ContentValues;

/**
 * The person a lead was scanned from. The identifier is what the badge code carries; the id is
 * set once the scan is linked to an attendee.
 */
public class LeadUser extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String identifier;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String imageUrl;
    private String title;
    private String company;

    /**
     * The lead's user is known only from the lead, so its user row is not complete.
     */
    public static ContentValues getContentValuesFoLeadrUser(LeadUser leadUser) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", leadUser.id);
        cv.put("first_name", leadUser.firstName);
        cv.put("last_name", leadUser.lastName);
        cv.put("email_address", leadUser.emailAddress);
        cv.put("image_url", leadUser.imageUrl);
        cv.put("title", leadUser.title);
        cv.put("company", leadUser.company);
        cv.put("is_complete", 0);
        return cv;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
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

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    String getEmailAddress() {
        return emailAddress;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
