/*
 * Fetches event-level data from the v2 API with GET requests: the user's event list, one event's
 * configuration and the data dump. getDataDump asks for changes only, unless forceSync is set. For
 * that it passes DATA_DUMP_URL to appendModifiedSince as well as using it as the path.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Admin;
import me.welretor.model.DataDump;

/**
 * The events (applications) of the signed-in user, an event's configuration and its data dump.
 */
public class AdminV2Service extends BaseService {

    private static final String APPLICATIONS_URL = "applications";
    private static final String APPLICATION_URL = "applications/%s";
    /**
     * Package-visible; it serves both as the request path and as the key argument of
     * appendModifiedSince.
     */
    static final String DATA_DUMP_URL = "admin/datasync";

    public void listApplications(NetworkRequestCallBack<List<Admin>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(APPLICATIONS_URL), new TypeToken<ApiResponse<List<Admin>>>() {
        }.getType(), callBack).execute();
    }

    public void getAppConfig(String eventId, NetworkRequestCallBack<List<Admin>> callBack) {
        // A single event's configuration still arrives as List<Admin>, the same shape as
        // listApplications.
        ApiRequestBuilder.get(createApiV2Url(APPLICATION_URL, eventId), new TypeToken<ApiResponse<List<Admin>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Only what changed since the last stored dump is asked for, unless forceSync.
     */
    public void getDataDump(boolean forceSync, NetworkRequestCallBack<DataDump> callBack) {
        String url = createApiV2Url(DATA_DUMP_URL);
        // With forceSync true the plain URL goes out for a full dump; with false,
        // appendModifiedSince extends it.
        if (!forceSync) {
            url = appendModifiedSince(url, DATA_DUMP_URL);
        }
        ApiRequestBuilder.get(url, new TypeToken<ApiResponse<DataDump>>() {
        }.getType(), callBack).execute();
    }
}
