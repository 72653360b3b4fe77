package me.welretor.model;

/**
 * The one-time password the identity server gives for an email sign-in.
 */
public class PasswordResponse {

    private String password;

    public String getPassword() {
        return password;
    }
}
