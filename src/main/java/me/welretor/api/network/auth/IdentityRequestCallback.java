package me.welretor.api.network.auth;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import me.welretor.util.DDLog;

/**
 * Receives the answer of an identity server call on the main thread.
 */
public abstract class IdentityRequestCallback<T> implements Response.Listener<T>, Response.ErrorListener {

    @Override
    public void onResponse(T response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DDLog.e("IdentityRequestCallback", String.valueOf(error.getMessage()), error);
    }
}
