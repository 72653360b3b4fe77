/*
 * Keeps the credential as one JSON string under a single key in a private preferences file, and
 * each store replaces that string whole.
 */
package me.welretor.api.network.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Stores the identity credential as JSON in the app's shared preferences.
 */
public class SharedPrefIdentityCrendentialStore implements IdentityCredentialStore {

    private static final String PREFS_NAME = "identity_credential";
    private static final String KEY_CREDENTIAL = "credential";

    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();

    public SharedPrefIdentityCrendentialStore(Context context) {
        // Uses the application context, so holding the store does not keep an activity alive.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public IdentityCredential get() {
        String json = mPreferences.getString(KEY_CREDENTIAL, null);
        IdentityCredential credential = json != null ? mGson.fromJson(json, IdentityCredential.class) : null;
        // A missing key, or JSON that reads as null, gives an empty credential rather than null.
        return credential != null ? credential : new IdentityCredential();
    }

    @Override
    public void store(IdentityCredential credential) {
        mPreferences.edit().putString(KEY_CREDENTIAL, mGson.toJson(credential)).apply();
    }
}
