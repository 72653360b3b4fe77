package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Poll;
import me.welretor.model.SinglePollResponse;

/**
 * Live polls: a poll with its results, the polls of an item, and answering one.
 */
public class SurveysV2Service extends BaseService {

    private static final String POLL_URL = "polls/%s";
    private static final String ITEM_POLLS_URL = "items/%s/polls";
    private static final String POLL_RESPONSES_URL = "polls/%s/responses";

    public void getPoll(String pollId, NetworkRequestCallBack<Poll> callBack) {
        ApiRequestBuilder.get(createApiV2Url(POLL_URL, pollId), new TypeToken<ApiResponse<Poll>>() {
        }.getType(), callBack).execute();
    }

    public void getPollsForItem(String itemId, NetworkRequestCallBack<List<Poll>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(ITEM_POLLS_URL, itemId), new TypeToken<ApiResponse<List<Poll>>>() {
        }.getType(), callBack).execute();
    }

    public void answerPoll(String optionId, String pollId, NetworkRequestCallBack<SinglePollResponse> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("OptionId", optionId);
        new ApiRequestBuilder<SinglePollResponse>()
                .setUrl(createApiV2Url(POLL_RESPONSES_URL, pollId))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(BaseJsonParser.<SinglePollResponse>forType(new TypeToken<ApiResponse<SinglePollResponse>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }
}
