package me.welretor.model;

/**
 * The signed-in person across events. The email address is the user name.
 */
public class GlobalUser extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String emailAddress;
    private String passwordToken;

    public String getUserName() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }
}
