/*
 * Lists the exhibitors' offers for the user and redeems one by POSTing to the offer's redemptions
 * path. The redemption answer is read by createBooleanParser, so the caller gets only a Boolean.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.TargetedOffer;

/**
 * Exhibitors' offers for the user, and redeeming one.
 */
public class TargetedOfferService extends BaseService {

    private static final String OFFERS_URL = "targetedoffers";
    private static final String REDEEM_URL = "targetedoffers/%s/redemptions";

    /**
     * All offers, parsed as one list.
     */
    public void getOffers(NetworkRequestCallBack<List<TargetedOffer>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(OFFERS_URL), new TypeToken<ApiResponse<List<TargetedOffer>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * offerId goes in the path, while exhibitorId and collateralId go in the body; offer 9 posts
     * to targetedoffers/9/redemptions.
     */
    public void redeemOffer(String offerId, String exhibitorId, String collateralId, NetworkRequestCallBack<Boolean> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("ExhibitorId", exhibitorId);
        body.addProperty("CollateralId", collateralId);
        new ApiRequestBuilder<Boolean>()
                .setUrl(createApiV2Url(REDEEM_URL, offerId))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }
}
