package me.welretor.api.impl.base;

import java.util.Map;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * One call to the event platform, built by ApiRequestBuilder. The application's object graph
 * hands it the RequestExecutor that sends it.
 */
public class ApiRequest<T> {
    public int method;
    public String url;
    public byte[] body;
    public Map<String, String> headers;
    @ApiRequestBuilder.ContentType
    public String contentType;
    public BaseJsonParser baseJsonParser;
    public NetworkRequestCallBack<T> networkRequestCallBack;
    /**
     * Lets the request fetch an anonymous token first when no one is signed in.
     */
    public boolean isClientCredentialAllowed;

    @Inject
    public RequestExecutor requestExecutor;

    public void execute() {
        if (requestExecutor == null) {
            WelreTorApplication.getInstance().inject(this);
        }
        requestExecutor.execute(this);
    }
}
