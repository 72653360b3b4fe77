/*
 * Sends lead calls to the v2 API. Information requests on an item are posted or deleted through
 * sendLeadRequest, while saveLead and getLeads work on the user's own lead list. Each call builds
 * an ApiRequestBuilder with a URL from createApiV2Url, a Gson type token for the ApiResponse
 * envelope and the caller's callback, then executes it. Results come back only through that
 * callback.
 */
package me.welretor.api.impl.base;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Lead;

/**
 * Leads: the requests for information that attendees send to exhibitors, and the contacts that
 * exhibitor staff capture.
 */
public class LeadBaseService extends BaseService {

    /**
     * The %s takes the item id, so item 42 gives items/42/leads.
     */
    private static final String ITEM_LEADS_URL = "items/%s/leads";
    private static final String LEADS_URL = "leads";

    public void sendInformationRequest(String itemId, String note, NetworkRequestCallBack<List<Lead>> callBack) {
        // A null note still adds the key, as JSON null, so the body reads {"Note":null}.
        JsonObject body = new JsonObject();
        body.addProperty("Note", note);
        sendLeadRequest(Request.Method.POST, itemId, body.toString(), callBack);
    }

    public void cancelInformationRequest(String itemId, NetworkRequestCallBack<List<Lead>> callBack) {
        // A DELETE carries no body; passing null makes sendLeadRequest skip setBody.
        sendLeadRequest(Request.Method.DELETE, itemId, null, callBack);
    }

    public void saveLead(Lead lead, NetworkRequestCallBack<Lead> callBack) {
        new ApiRequestBuilder<Lead>()
                .setUrl(createApiV2Url(LEADS_URL))
                .setMethod(Request.Method.POST)
                .setBody(getV2JsonSerializer().toJson(lead))
                .setParser(BaseJsonParser.<Lead>forType(new TypeToken<ApiResponse<Lead>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    public void getLeads(NetworkRequestCallBack<List<Lead>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(LEADS_URL), new TypeToken<ApiResponse<List<Lead>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Both item calls answer with the item's leads as a list, so one parser type serves POST and
     * DELETE alike.
     */
    private void sendLeadRequest(int method, String itemId, String body, NetworkRequestCallBack<List<Lead>> callBack) {
        ApiRequestBuilder<List<Lead>> builder = new ApiRequestBuilder<List<Lead>>()
                .setUrl(createApiV2Url(ITEM_LEADS_URL, itemId))
                .setMethod(method)
                .setParser(BaseJsonParser.<List<Lead>>forType(new TypeToken<ApiResponse<List<Lead>>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack);
        if (body != null) {
            builder.setBody(body);
        }
        builder.build().execute();
    }
}
