/*
 * Holds what an identity server call needs: the HTTP method and address, the parser for its
 * answer, an optional listener, and either form parameters or a body, set through chaining setters
 * after construction.
 */
package me.welretor.api.network.auth;

import java.nio.charset.Charset;
import java.util.Map;

import me.welretor.api.impl.base.ServiceInfo;

/**
 * One call to the identity server: form parameters, or a JSON body when one is set.
 */
public class IdentityRequest<T> {
    public final int method;
    public final String url;
    public Map<String, String> params;
    public byte[] body;
    /**
     * May be null, as in the token refresh, which reads the answer itself.
     */
    public final IdentityRequestCallback<T> responseListener;
    final ServiceInfo mServiceInfo;
    final IdentityParser<T> mIdentityParser;

    public IdentityRequest(ServiceInfo serviceInfo, int method, String url, IdentityParser<T> identityParser,
                           IdentityRequestCallback<T> responseListener) {
        mServiceInfo = serviceInfo;
        this.method = method;
        this.url = url;
        mIdentityParser = identityParser;
        this.responseListener = responseListener;
    }

    public IdentityRequest<T> setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public IdentityRequest<T> setBody(String json) {
        // The JSON text is stored as UTF-8 bytes; a null string throws here.
        this.body = json.getBytes(Charset.forName("UTF-8"));
        return this;
    }
}
