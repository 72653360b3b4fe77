/*
 * Fills in one ApiRequest through chained setters and returns it from build; the static get helper
 * chains those setters for the common GET case, with a parser chosen by the response type.
 */
package me.welretor.api.impl.base;

import android.support.annotation.StringDef;

import com.android.volley.Request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * Builds an ApiRequest. Methods are Volley's codes (0 GET, 1 POST, 2 PUT, 3 DELETE); a body is
 * JSON unless another content type is set.
 */
public class ApiRequestBuilder<T> {

    public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    public static final String CONTENT_TYPE_JPEG = "image/jpeg";

    /**
     * Source retention means the allowed values are checked only by Android lint on the arguments
     * it can see; at run time any string can still reach setContentType.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CONTENT_TYPE_JSON, CONTENT_TYPE_JPEG})
    public @interface ContentType {
    }

    /**
     * Each builder owns one request; build returns this same object, so setters called after build
     * still change the request already handed out.
     */
    private final ApiRequest<T> mApiRequest = new ApiRequest<>();

    public ApiRequestBuilder() {
        // With this default, a request whose content type is never set goes out as JSON.
        mApiRequest.contentType = CONTENT_TYPE_JSON;
    }

    public ApiRequestBuilder<T> setUrl(String url) {
        mApiRequest.url = url;
        return this;
    }

    public ApiRequestBuilder<T> setMethod(int method) {
        mApiRequest.method = method;
        return this;
    }

    public ApiRequestBuilder<T> setBody(String body) {
        // Encoded as UTF-8 to match the charset named in CONTENT_TYPE_JSON; a null body throws
        // NullPointerException here.
        mApiRequest.body = body.getBytes(Charset.forName("UTF-8"));
        return this;
    }

    public ApiRequestBuilder<T> setBody(byte[] body) {
        mApiRequest.body = body;
        return this;
    }

    public ApiRequestBuilder<T> setContentType(@ContentType String contentType) {
        mApiRequest.contentType = contentType;
        return this;
    }

    public ApiRequestBuilder<T> setParser(BaseJsonParser<?> parser) {
        mApiRequest.baseJsonParser = parser;
        return this;
    }

    public ApiRequestBuilder<T> setNetworkRequestCallBack(NetworkRequestCallBack<T> networkRequestCallBack) {
        mApiRequest.networkRequestCallBack = networkRequestCallBack;
        return this;
    }

    public ApiRequestBuilder<T> setClientCredentialAllowed(boolean allowed) {
        mApiRequest.isClientCredentialAllowed = allowed;
        return this;
    }

    public ApiRequest<T> build() {
        return mApiRequest;
    }

    /**
     * A GET request whose answer is read as the given type, e.g.
     * new TypeToken&lt;ApiResponse&lt;User&gt;&gt;(){}.getType().
     */
    public static <T> ApiRequest<T> get(String url, Type responseType, NetworkRequestCallBack<T> networkRequestCallBack) {
        // Leaves the body null, the content type at its JSON default and isClientCredentialAllowed
        // false, the boolean default.
        return new ApiRequestBuilder<T>()
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setParser(BaseJsonParser.<T>forType(responseType))
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build();
    }
}
