/*
 * Volley request built from one ApiRequest, which supplies the method, URL, body, content type,
 * extra headers, parser and callback; caching is turned off. Both success and error bodies go
 * through the request's baseJsonParser, and parsed successes are delivered to the callback. On a
 * success, an X-DDAPI-Backoff header registers the called endpoint with the do-not-call manager
 * for that backoff value.
 */
package me.welretor.api.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class NetworkRequester extends Request<ApiResponse> {
    public static final String X_DDAPI_BACKOFF = "X-DDAPI-Backoff";
    public static final String X_DDAPI_VERSION = "x-ddapi-version";
    private ApiRequest mApiRequest;

    public NetworkRequester(final ApiRequest apiRequest) {
        // The callback is given to Volley as the error listener, and deliverResponse sends
        // successes to the same object.
        super(apiRequest.method, apiRequest.url, apiRequest.networkRequestCallBack);
        setShouldCache(false);
        mApiRequest = apiRequest;
    }

    public ApiRequest getApiRequest() {
        return mApiRequest;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mApiRequest.body;
    }

    @Override
    protected Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
        Response responseApiPair;
        try {
            // Pass the Network Response into service specific parser
            InputStream inputStream = new ByteArrayInputStream(response.data);
            ApiResponse apiResponse = mApiRequest.baseJsonParser.parse(inputStream);
            // Any exception from parsing, including one from a null body, is caught below and
            // delivered as a ParseError.
            responseApiPair = Response.success(apiResponse, HttpHeaderParser.parseCacheHeaders(response));
            // Runs only after a successful parse and catches its own exceptions, so a bad header
            // never turns a success into an error.
            parseHeaders(response);
        } catch (Exception e) {
            e.printStackTrace();
            responseApiPair = Response.error(new ParseError(e));
        }
        return responseApiPair;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        final NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            InputStream inputStream = new ByteArrayInputStream(networkResponse.data);
            ApiResponse apiResponse;
            try {
                apiResponse = mApiRequest.baseJsonParser.parse(inputStream);
                // An error body that parses replaces Volley's error with a ResponseException
                // carrying its message and code; if parsing fails, the original error is returned
                // unchanged.
                volleyError = new ResponseException(apiResponse.getMessage(), apiResponse.getErrorCode());
            } catch (Exception e) {

            }
        }
        return volleyError;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        //Version Header should always be set
        params.put(X_DDAPI_VERSION, Utils.getAppVersion(WelreTorApplication.getInstance()));
        //If Request header is set add it
        if (mApiRequest.headers != null) {
            // Added after the version header, so a request header with the same key replaces it.
            params.putAll(mApiRequest.headers);
        }
        return params;
    }

    @Override
    @ApiRequestBuilder.ContentType
    public String getBodyContentType() {
        return mApiRequest.contentType;
    }

    @Override
    protected void deliverResponse(ApiResponse response) {
        // With no callback, the parsed response is dropped.
        if (mApiRequest.networkRequestCallBack != null) {
            mApiRequest.networkRequestCallBack.onResponse(response);
        }
    }

    private void parseHeaders(NetworkResponse networkResponse) {
        Map<String, String> headers = networkResponse.headers;
        if (headers != null) {
            try {
                //probably has x-ddapi-backoff header, get the value
                String header = headers.get(X_DDAPI_BACKOFF);
                if (StringUtils.isNotEmpty(header)) {
                    // A non-numeric value throws NumberFormatException, which is caught and logged
                    // below.
                    long backoff = Long.parseLong(header);
                    //get the request we just made from the api request - not this request
                    //individual api backoff headers.
                    int temp = mApiRequest.url.indexOf("?");
                    // URLs without a query string are skipped, so only calls with a query get a
                    // backoff entry.
                    if (temp != -1) {
                        temp = StringUtils.ordinalIndexOf(mApiRequest.url, "/", 4);  //4th forward slash
                        if (temp != -1) {
                            String doNotCallTag = mApiRequest.url.substring(temp + 1, temp + (mApiRequest.url.indexOf("?") - temp));
                            //add api that should not be hit again until delta time is met
                            WelreTorApplication.getInstance().getApiDoNotCallManager().addDoNotCall(doNotCallTag, backoff);
                        }
                    }
                }
            } catch (Exception e) {
                DDLog.e(e.getMessage());
            }
        }
    }

}
