package me.welretor.api.network.auth;

/**
 * The tokens that the identity server hands out (OAuth 2 token answer).
 */
public class IdentityCredential {
    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
