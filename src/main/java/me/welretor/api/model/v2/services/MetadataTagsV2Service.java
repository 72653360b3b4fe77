/*
 * Looks up mention candidates and hashtags on the v2 API by adding the typed filter as a search
 * query to the base path. The answer is parsed into a list for the callback.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Hashtag;
import me.welretor.model.Mention;

/**
 * Lookups for the social text field: people to mention and hashtags, by the text typed so far.
 */
public class MetadataTagsV2Service extends BaseService {

    private static final String MENTIONS_URL = "mentions";
    private static final String HASHTAGS_URL = "hashtags";

    public void getMentions(String filter, NetworkRequestCallBack<List<Mention>> callBack) {
        // When appendSearchQuery gives null, no request is made and the callback is never called,
        // so a caller must not wait on an answer.
        String url = appendSearchQuery(createApiV2Url(MENTIONS_URL), filter);
        if (url != null) {
            ApiRequestBuilder.get(url, new TypeToken<ApiResponse<List<Mention>>>() {
            }.getType(), callBack).execute();
        }
    }

    public void getHashtags(String filter, NetworkRequestCallBack<List<Hashtag>> callBack) {
        // Same null rule as getMentions.
        String url = appendSearchQuery(createApiV2Url(HASHTAGS_URL), filter);
        if (url != null) {
            ApiRequestBuilder.get(url, new TypeToken<ApiResponse<List<Hashtag>>>() {
            }.getType(), callBack).execute();
        }
    }
}
