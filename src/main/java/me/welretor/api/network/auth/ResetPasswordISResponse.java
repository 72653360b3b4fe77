package me.welretor.api.network.auth;

/**
 * The identity server's answer to a password reset request.
 */
public class ResetPasswordISResponse {
    private boolean emailSent;
}
