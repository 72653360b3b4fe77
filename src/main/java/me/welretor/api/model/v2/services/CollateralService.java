/*
 * Calls the exhibitor API, whose URLs are built by createExhibitorApiUrl after this class has
 * filled in the ids with String.format. Collateral lists and the exhibitor dump are fetched with
 * GET. The two email calls go through post, which sends an empty JSON object and expects a Void
 * answer. The dump request always asks for changes only, with DATA_DUMP_SYNC_TYPE passed to
 * appendModifiedSinceForExhibitor as its key.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.responses.ExhibitorDataDump;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Collateral;

/**
 * The exhibitor API: an exhibitor's collateral (brochures, files), emailing it to the user, and the
 * exhibitor dump.
 */
public class CollateralService extends BaseService {

    private static final String COLLATERAL_URL = "exhibitors/%s/collateral";
    private static final String EMAIL_ALL_URL = "exhibitors/%s/collateral/email";
    /**
     * With exhibitor e1 and collateral c2 this gives exhibitors/e1/collateral/c2/email.
     */
    private static final String EMAIL_ONE_URL = "exhibitors/%s/collateral/%s/email";
    /**
     * The trailing question mark is part of the path handed to appendModifiedSinceForExhibitor.
     */
    private static final String DATA_DUMP_URL = "datadump?";
    /**
     * Package-visible key passed along with the dump URL; it is not part of the path itself.
     */
    static final String DATA_DUMP_SYNC_TYPE = "exhibitor/datasync";

    public void getCollateral(String itemId, NetworkRequestCallBack<List<Collateral>> callBack) {
        // Unlike in the v2 services, the id is formatted into the path here, before the base URL
        // is added.
        ApiRequestBuilder.get(createExhibitorApiUrl(String.format(COLLATERAL_URL, itemId)), new TypeToken<ApiResponse<List<Collateral>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Only what changed since the last stored dump is asked for.
     */
    public void getExhibitorDataDump(NetworkRequestCallBack<ExhibitorDataDump> callBack) {
        String url = appendModifiedSinceForExhibitor(createExhibitorApiUrl(DATA_DUMP_URL), DATA_DUMP_SYNC_TYPE);
        ApiRequestBuilder.get(url, new TypeToken<ApiResponse<ExhibitorDataDump>>() {
        }.getType(), callBack).execute();
    }

    public void emailAllCollateral(String exhibitorId, NetworkRequestCallBack<Void> callBack) {
        post(createExhibitorApiUrl(String.format(EMAIL_ALL_URL, exhibitorId)), callBack);
    }

    public void emailCollateral(String exhibitorId, String collateralId, NetworkRequestCallBack<Void> callBack) {
        post(createExhibitorApiUrl(String.format(EMAIL_ONE_URL, exhibitorId, collateralId)), callBack);
    }

    private void post(String url, NetworkRequestCallBack<Void> callBack) {
        // Both email calls share this: a POST with body "{}" and a parser for ApiResponse<Void>,
        // so the callback gets no value.
        new ApiRequestBuilder<Void>()
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setBody("{}")
                .setParser(BaseJsonParser.<Void>forType(new TypeToken<ApiResponse<Void>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }
}
