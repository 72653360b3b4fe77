/*
 * Reads live polls and posts poll and survey answers to the v2 API. A poll answer carries a single
 * option id. A survey answer turns a map of question ids to answers into a JSON array, one object
 * per question, sent with the item id. Answers come back through the callback, parsed into the
 * poll or question response types.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Poll;
import me.welretor.model.SinglePollResponse;
import me.welretor.model.SurveyQuestionResponse;

/**
 * Live polls: a poll with its results, the polls of an item, and answering one; and the answers
 * to a survey's questions.
 */
public class SurveysV2Service extends BaseService {

    private static final String POLL_URL = "polls/%s";
    private static final String ITEM_POLLS_URL = "items/%s/polls";
    private static final String POLL_RESPONSES_URL = "polls/%s/responses";
    private static final String SURVEY_RESPONSES_URL = "surveys/%s/responses";

    public void getPoll(String pollId, NetworkRequestCallBack<Poll> callBack) {
        ApiRequestBuilder.get(createApiV2Url(POLL_URL, pollId), new TypeToken<ApiResponse<Poll>>() {
        }.getType(), callBack).execute();
    }

    public void getPollsForItem(String itemId, NetworkRequestCallBack<List<Poll>> callBack) {
        // All polls of the item, parsed as one list.
        ApiRequestBuilder.get(createApiV2Url(ITEM_POLLS_URL, itemId), new TypeToken<ApiResponse<List<Poll>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * One call sends one chosen option; the poll id is only in the path.
     */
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

    /**
     * Sends the answers of a survey (question id to the text or the options given), for an item
     * or, with a null item id, on its own.
     */
    public void answerSurvey(String surveyId, String itemId, Map<String, List<String>> responses,
                             NetworkRequestCallBack<List<SurveyQuestionResponse>> callBack) {
        // A plain Gson is enough here because it converts only lists of strings.
        Gson gson = new Gson();
        JsonArray answers = new JsonArray();
        // Example: {q1: [a, b], q2: [text]} gives Responses [{QuestionId q1, Responses [a, b]},
        // {QuestionId q2, Responses [text]}]. The order follows the map's iteration order, and an
        // empty map still sends an empty array.
        for (Map.Entry<String, List<String>> response : responses.entrySet()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("QuestionId", response.getKey());
            answer.add("Responses", gson.toJsonTree(response.getValue()));
            answers.add(answer);
        }
        JsonObject body = new JsonObject();
        body.addProperty("ItemId", itemId);
        body.add("Responses", answers);
        new ApiRequestBuilder<List<SurveyQuestionResponse>>()
                .setUrl(createApiV2Url(SURVEY_RESPONSES_URL, surveyId))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(BaseJsonParser.<List<SurveyQuestionResponse>>forType(new TypeToken<ApiResponse<List<SurveyQuestionResponse>>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }
}
