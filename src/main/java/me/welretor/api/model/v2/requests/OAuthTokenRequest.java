package me.welretor.api.model.v2.requests;

/**
 * A social network token to link to the user's account.
 */
public class OAuthTokenRequest {
    private String token;
    private String facebookUserId;

    public void setToken(String token) {
        this.token = token;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }
}
