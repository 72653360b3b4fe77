package me.welretor.api.network.auth;

/**
 * Keeps the identity credential between runs. get() never returns null: with nothing stored it
 * gives an empty credential.
 */
public interface IdentityCredentialStore {
    IdentityCredential get();

    void store(IdentityCredential credential);
}
