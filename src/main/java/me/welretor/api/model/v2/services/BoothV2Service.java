/*
 * Reads booth data from the v2 API with plain GET requests: every booth for the map, or the staff
 * of one booth's item. The two calls differ only in their URL and in the element type of the
 * answer list.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.User;
import me.welretor.ui.map.ExhibitorBooth;

/**
 * The exhibitors' booths and the staff of a booth.
 */
public class BoothV2Service extends BaseService {

    /**
     * The %s takes the exhibitor item id, e.g. items/42/boothstaff.
     */
    private static final String BOOTH_STAFF_URL = "items/%s/boothstaff";
    private static final String BOOTHS_URL = "booths";

    /**
     * The exhibitors' booths on the venue map.
     */
    public void getBooths(NetworkRequestCallBack<List<ExhibitorBooth>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(BOOTHS_URL), new TypeToken<ApiResponse<List<ExhibitorBooth>>>() {
        }.getType(), callBack).execute();
    }

    public void getBoothStaff(String itemId, NetworkRequestCallBack<List<User>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(BOOTH_STAFF_URL, itemId), new TypeToken<ApiResponse<List<User>>>() {
        }.getType(), callBack).execute();
    }
}
