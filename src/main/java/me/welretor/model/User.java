/*
 * Holds an attendee and moves it between query rows, the user table's ContentValues and display
 * strings. Two cursor readers fill different column sets: a full details query and a smaller
 * channel card query. A separate factory builds a minimal user for circular person views. Writing
 * marks a row complete or not. A complete write sets every column, including nulls, while an
 * incomplete one writes only non-null name, image, title and company, so a partial user never
 * erases a fuller row. Display names are derived from first and last name, with the user name as a
 * fallback.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * An attendee of the event. The id is the user id; rows of the user table are marked complete
 * only when they were written from the full user.
 */
public class User extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;
    private String userName;
    private String emailAddress;
    private String imageUrl;
    private String title;
    private String company;
    private String city;
    private String bio;
    private String phone;
    private String facebookUserId;
    private String twitterUserName;
    private String linkedInId;
    private String registrationId;
    /**
     * The three OAuth flags are stored as 1 or 0 and are read back only by the details query.
     */
    private boolean isOAuthConnectedToFacebook;
    private boolean isOAuthConnectedToTwitter;
    private boolean isOAuthConnectedToLinkedIn;
    /**
     * allowMessaging maps to the wants_message column in both reading and writing.
     */
    private boolean allowMessaging;
    private boolean isFollowedByCurrentUser;
    private boolean isFollowingCurrentUser;
    /**
     * score is stored as a plain int; the channel card query leaves it 0.
     */
    private int score;
    /**
     * isGuest, isExhibitor and isScanner come only from the details query; the channel card query
     * leaves them false.
     */
    private boolean isGuest;
    private boolean isExhibitor;
    private boolean isScanner;
    private boolean isProfileSetup;
    /**
     * passwordToken and isProfileSetup are not read by either cursor query, nor written to the
     * user row.
     */
    private String passwordToken;
    /**
     * userGroups holds integer group numbers; none of the cursor readers or row writers touch it.
     */
    private List<Integer> userGroups;

    /**
     * Reads a row of UtilCursor.IUserDetailsQuery.
     */
    public static User createUserFromCursor(Cursor cursor) {
        // Each flag column reads true only when it holds 1, so null or 0 both give false.
        User user = new User();
        user.id = cursor.getString(UtilCursor.IUserDetailsQuery.USER_ID);
        user.city = cursor.getString(UtilCursor.IUserDetailsQuery.CITY);
        user.bio = cursor.getString(UtilCursor.IUserDetailsQuery.BIO);
        user.company = cursor.getString(UtilCursor.IUserDetailsQuery.COMPANY);
        user.emailAddress = cursor.getString(UtilCursor.IUserDetailsQuery.EMAIL_ADDRESS);
        user.facebookUserId = cursor.getString(UtilCursor.IUserDetailsQuery.FACEBOOK_USER_ID);
        user.firstName = cursor.getString(UtilCursor.IUserDetailsQuery.FIRST_NAME);
        user.imageUrl = cursor.getString(UtilCursor.IUserDetailsQuery.IMAGE_URL);
        user.isOAuthConnectedToFacebook = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_CONNECTED_FACEBOOK) == 1;
        user.isOAuthConnectedToTwitter = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_CONNECTED_TWITTER) == 1;
        user.isOAuthConnectedToLinkedIn = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_CONNECTED_LINKEDIN) == 1;
        user.isDisabled = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_DISABLED) == 1;
        user.lastName = cursor.getString(UtilCursor.IUserDetailsQuery.LAST_NAME);
        user.phone = cursor.getString(UtilCursor.IUserDetailsQuery.PHONE);
        user.registrationId = cursor.getString(UtilCursor.IUserDetailsQuery.REGISTRATION_ID);
        user.title = cursor.getString(UtilCursor.IUserDetailsQuery.TITLE);
        user.twitterUserName = cursor.getString(UtilCursor.IUserDetailsQuery.TWITTER_USER_NAME);
        user.userName = cursor.getString(UtilCursor.IUserDetailsQuery.USER_NAME);
        user.allowMessaging = cursor.getInt(UtilCursor.IUserDetailsQuery.WANTS_MESSAGE) == 1;
        user.isFollowedByCurrentUser = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_FOLLOWED_BY_CURRENT_USER) == 1;
        user.isFollowingCurrentUser = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_FOLLOWING_CURRENT_USER) == 1;
        user.linkedInId = cursor.getString(UtilCursor.IUserDetailsQuery.LINKED_IN_ID);
        user.score = cursor.getInt(UtilCursor.IUserDetailsQuery.SCORE);
        user.isGuest = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_GUEST) == 1;
        user.isExhibitor = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_EXHIBITOR) == 1;
        user.isScanner = cursor.getInt(UtilCursor.IUserDetailsQuery.IS_SCANNER) == 1;
        return user;
    }

    /**
     * Reads a row of UtilCursor.IChannelUserDetailsQuery.
     */
    public static User createChannelProfileCardCursor(Cursor cursor) {
        // The channel card query has fewer columns, so city, bio, phone, social ids and every flag
        // except disabled keep their defaults.
        User user = new User();
        user.id = cursor.getString(UtilCursor.IChannelUserDetailsQuery.USER_ID);
        user.company = cursor.getString(UtilCursor.IChannelUserDetailsQuery.COMPANY);
        user.emailAddress = cursor.getString(UtilCursor.IChannelUserDetailsQuery.EMAIL_ADDRESS);
        user.firstName = cursor.getString(UtilCursor.IChannelUserDetailsQuery.FIRST_NAME);
        user.imageUrl = cursor.getString(UtilCursor.IChannelUserDetailsQuery.IMAGE_URL);
        user.isDisabled = cursor.getInt(UtilCursor.IChannelUserDetailsQuery.IS_DISABLED) == 1;
        user.lastName = cursor.getString(UtilCursor.IChannelUserDetailsQuery.LAST_NAME);
        user.title = cursor.getString(UtilCursor.IChannelUserDetailsQuery.TITLE);
        user.userName = cursor.getString(UtilCursor.IChannelUserDetailsQuery.USER_NAME);
        return user;
    }

    /**
     * A user that only carries what a circular person view shows. With no first or last name the
     * full name stands in as the first name, so the initials still come from it.
     */
    public static User createUserForCircularPersonView(String userId, String firstName, String lastName,
                                                       String imageUrl, String fullName) {
        User user = new User();
        user.id = userId;
        user.firstName = firstName;
        user.lastName = lastName;
        // The fallback applies only when both names are null; an empty string counts as present
        // and blocks it. Example: (null, null, "A B") gives first name "A B", so the whole full
        // string is parsed for initials.
        if (firstName == null && lastName == null) {
            user.firstName = fullName;
        }
        user.imageUrl = imageUrl;
        return user;
    }

    public static ContentValues getContentValuesForUser(User user) {
        // Defaults to a complete write, which overwrites every column of the row.
        return getContentValuesForUser(user, true);
    }

    /**
     * A user that is not complete (only known as the source of something) writes only the fields
     * it has, so it does not blank out what a complete row already holds.
     */
    public static ContentValues getContentValuesForUser(User user, boolean isComplete) {
        ContentValues cv = new ContentValues();
        // user_id is written in both modes and identifies the row.
        cv.put("user_id", user.id);
        // is_complete is always written, so an incomplete write after a complete one marks the row
        // incomplete again.
        cv.put("is_complete", isComplete ? 1 : 0);
        if (!isComplete) {
            // Example: a source user with only a first name and an image writes user_id,
            // is_complete, first_name and image_url; the stored last name, title and company
            // survive.
            putIfNotNull(cv, "first_name", user.firstName);
            putIfNotNull(cv, "last_name", user.lastName);
            putIfNotNull(cv, "image_url", user.imageUrl);
            putIfNotNull(cv, "title", user.title);
            putIfNotNull(cv, "company", user.company);
            return cv;
        }
        // Complete writes put nulls too, so a null field here clears the stored value.
        cv.put("first_name", user.firstName);
        cv.put("last_name", user.lastName);
        cv.put("user_name", user.userName);
        cv.put("email_address", user.emailAddress);
        cv.put("image_url", user.imageUrl);
        cv.put("title", user.title);
        cv.put("company", user.company);
        cv.put("city", user.city);
        cv.put("bio", user.bio);
        cv.put("phone", user.phone);
        cv.put("facebook_user_id", user.facebookUserId);
        cv.put("twitter_user_name", user.twitterUserName);
        cv.put("linked_in_id", user.linkedInId);
        cv.put("registration_id", user.registrationId);
        cv.put("is_oauth_connected_to_facebook", user.isOAuthConnectedToFacebook ? 1 : 0);
        cv.put("is_oauth_connected_to_twitter", user.isOAuthConnectedToTwitter ? 1 : 0);
        cv.put("is_oauth_connected_to_linkedin", user.isOAuthConnectedToLinkedIn ? 1 : 0);
        cv.put("wants_message", user.allowMessaging ? 1 : 0);
        cv.put("is_followed_by_current_user", user.isFollowedByCurrentUser ? 1 : 0);
        cv.put("is_following_current_user", user.isFollowingCurrentUser ? 1 : 0);
        cv.put("score", user.score);
        cv.put("is_guest", user.isGuest ? 1 : 0);
        cv.put("is_exhibitor", user.isExhibitor ? 1 : 0);
        cv.put("is_scanner", user.isScanner ? 1 : 0);
        cv.put("is_disabled", user.isDisabled ? 1 : 0);
        return cv;
    }

    private static void putIfNotNull(ContentValues cv, String column, String value) {
        // Skipping nulls leaves the key out of the values, so the write does not touch that
        // column.
        if (value != null) {
            cv.put(column, value);
        }
    }

    /**
     * First and last name joined by a space, leaving out a missing part.
     */
    public String createFullUserNameString() {
        StringBuilder name = new StringBuilder();
        // isNotBlank skips null, empty and whitespace-only parts, and trim removes surrounding
        // spaces. Example: first " X " and last null give "X"; first null and last "Y" give "Y"
        // with no leading space.
        if (StringUtils.isNotBlank(firstName)) {
            name.append(firstName.trim());
        }
        if (StringUtils.isNotBlank(lastName)) {
            // The separator is added only when a first name was appended, so two blank parts give
            // an empty string.
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(lastName.trim());
        }
        return name.toString();
    }

    /**
     * The full name, or the user name when the user has no name.
     */
    public String createUserViewName() {
        String name = createFullUserNameString();
        // Falls back to userName only when the full name is blank and userName is non-null;
        // otherwise the possibly empty full name is returned. Example: no names and userName "x1"
        // give "x1".
        return StringUtils.isBlank(name) && userName != null ? userName : name;
    }

    public String getName() {
        // Same value as createFullUserNameString, never null.
        return createFullUserNameString();
    }

    public String getInitials() {
        // Initials come from the trimmed full name, not the raw fields; a user with no names
        // passes an empty string to Utils.parseInitials.
        return Utils.parseInitials(createFullUserNameString());
    }

    public String getUserId() {
        // getUserId and setUserId read and write the inherited id.
        return id;
    }

    public void setUserId(String userId) {
        this.id = userId;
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

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    public String getTwitterUserName() {
        return twitterUserName;
    }

    public void setTwitterUserName(String twitterUserName) {
        this.twitterUserName = twitterUserName;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public boolean isOAuthConnectedToFacebook() {
        return isOAuthConnectedToFacebook;
    }

    public void setOAuthConnectedToLinkedIn(boolean isOAuthConnectedToLinkedIn) {
        this.isOAuthConnectedToLinkedIn = isOAuthConnectedToLinkedIn;
    }

    public boolean isAllowMessaging() {
        return allowMessaging;
    }

    public void setAllowMessaging(boolean allowMessaging) {
        this.allowMessaging = allowMessaging;
    }

    public int getScore() {
        return score;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public boolean isExhibitor() {
        return isExhibitor;
    }

    public boolean isScanner() {
        return isScanner;
    }

    public boolean isProfileSetup() {
        return isProfileSetup;
    }

    public void setProfileSetup(boolean isProfileSetup) {
        // Kept only in memory; no row column holds it.
        this.isProfileSetup = isProfileSetup;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public List<Integer> getUserGroups() {
        return userGroups;
    }
}
