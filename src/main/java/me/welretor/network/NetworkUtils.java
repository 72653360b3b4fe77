package me.welretor.network;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import me.welretor.util.DDLog;

/**
 * Plain HTTP calls to outside services (social networks, images), made on the calling thread.
 * A call that cannot reach the server returns null.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    /**
     * The setting that points the social networks' web APIs, which the code names by fixed URLs,
     * at another server (the stand-in of a test or of the start): a call to
     * https://api.linkedin.com/v1/... then goes to that server's /social/api.linkedin.com/v1/...
     */
    public static final String SOCIAL_URL_PROPERTY = "welretor.social.url";
    private static final String[] SOCIAL_HOSTS = {"linkedin.com", "twitter.com"};
    private static final OkHttpClient sClient = new OkHttpClient();

    static {
        sClient.setConnectTimeout(30, TimeUnit.SECONDS);
        sClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    public Response execute(String url) {
        return execute(Builder.create(url).build());
    }

    public Response execute(Request request) {
        try {
            return sClient.newCall(toSocialServer(request)).execute();
        } catch (IOException e) {
            DDLog.e(TAG, "Request to " + request.urlString() + " failed", e);
            return null;
        }
    }

    private static Request toSocialServer(Request request) {
        String server = System.getProperty(SOCIAL_URL_PROPERTY);
        HttpUrl url = request.httpUrl();
        for (String host : SOCIAL_HOSTS) {
            if (server != null && (url.host().equals(host) || url.host().endsWith("." + host))) {
                String query = url.encodedQuery() == null ? "" : "?" + url.encodedQuery();
                return request.newBuilder().url(server + "/social/" + url.host() + url.encodedPath() + query).build();
            }
        }
        return request;
    }

    public void close(Response response) {
        if (response != null) {
            try {
                response.body().close();
            } catch (IOException e) {
                DDLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * A GET request with headers.
     */
    public static class Builder {
        private final Request.Builder mBuilder;

        private Builder(String url) {
            mBuilder = new Request.Builder().url(url);
        }

        public static Builder create(String url) {
            return new Builder(url);
        }

        public Builder addHeader(String name, String value) {
            mBuilder.addHeader(name, value);
            return this;
        }

        public Request build() {
            return mBuilder.build();
        }
    }
}
