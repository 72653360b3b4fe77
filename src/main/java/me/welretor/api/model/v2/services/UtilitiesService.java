package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.util.DDLog;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * Small helpers: sending tracked metrics, and signing a web address with the app's OAuth
 * consumer key.
 */
public class UtilitiesService extends BaseService {

    private static final String METRICS_URL = "metrics";

    /**
     * Sends a batch of tracked metrics (a JSON array).
     */
    public void sendMetrics(String metrics, NetworkRequestCallBack<Void> callBack) {
        new ApiRequestBuilder<Void>()
                .setUrl(createApiV2Url(METRICS_URL))
                .setMethod(Request.Method.POST)
                .setBody(metrics)
                .setParser(BaseJsonParser.<Void>forType(new TypeToken<ApiResponse<Void>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * The address with the OAuth 1 signature in its query; unsigned when signing fails.
     */
    public String signWithOauth(String url) {
        OAuthConsumer consumer = new DefaultOAuthConsumer(serviceInfo.getOAuthConsumerKey(), serviceInfo.getOAuthConsumerSecret());
        try {
            return consumer.sign(url);
        } catch (Exception e) {
            DDLog.e("UtilitiesService", e.getMessage(), e);
            return url;
        }
    }
}
