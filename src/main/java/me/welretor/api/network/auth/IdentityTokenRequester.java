/*
 * Volley request for identity token calls, configured from an IdentityRequest: method, URL,
 * listener, form params, optional raw body, parser and ServiceInfo. Successful bodies are parsed
 * by the IdentityParser and passed to the listener, while parse failures become a VolleyError.
 */
package me.welretor.api.network.auth;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class IdentityTokenRequester<T> extends Request<T> {
    /**
     * The tag is derived from IdentityTokenRefresher, so log lines from this class appear under
     * that class's tag.
     */
    private static final String TAG = LogUtils.getTag(IdentityTokenRefresher.class);
    private ServiceInfo mServiceInfo;
    private IdentityRequest<T> identityRequest;
    private Map<String, String> mParams;
    private Response.Listener<T> mResponseListener;
    private IdentityParser<T> mIdentityParser;

    private static final String APPLICATION_JSON = "Application/Json";

    public IdentityTokenRequester(IdentityRequest<T> identityRequest) {
        super(identityRequest.method, identityRequest.url, identityRequest.responseListener);
        this.identityRequest = identityRequest;
        this.mParams = identityRequest.params;
        this.mResponseListener = identityRequest.responseListener;
        mServiceInfo = identityRequest.mServiceInfo;
        mIdentityParser = identityRequest.mIdentityParser;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response responseApiPair;
        try {
            InputStream inputStream = new ByteArrayInputStream(response.data);
            // Any exception from the parser, including one from a null body, is logged and
            // delivered as a VolleyError instead of a result.
            responseApiPair = Response.success(mIdentityParser.parse(inputStream), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
            responseApiPair = Response.error(new VolleyError(e));
        }
        return responseApiPair;
    }

    @Override
    public String getBodyContentType() {
        // A raw body is labelled Application/Json; without one, Volley's default form content type
        // applies.
        return identityRequest.body != null ? APPLICATION_JSON : super.getBodyContentType();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley's default getBody encodes these params, so they are sent only when no raw body is
        // set.
        return mParams;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return identityRequest.body != null ? identityRequest.body : super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // All headers come from ServiceInfo; none are taken from the IdentityRequest.
        return mServiceInfo.getAuthorizationHeader();
    }

    @Override
    protected void deliverResponse(T identityResponse) {
        mResponseListener.onResponse(identityResponse);
    }

}
