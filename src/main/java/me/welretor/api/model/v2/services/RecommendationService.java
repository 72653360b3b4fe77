/*
 * Gets recommendation lists through createRecommendationUrl. Both calls parse the same
 * List<Recommendation> answer, so sessions and people reach the caller in one type.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.model.v2.recommendations.Recommendation;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * Sessions and people recommended to the signed-in user, from the recommendation API.
 */
public class RecommendationService extends BaseService {

    private static final String SESSIONS_URL = "sessions";
    private static final String PEOPLE_URL = "users/%s/people";

    /**
     * People that the user may want to follow.
     */
    public void getPeopleRecommendations(String userId, NetworkRequestCallBack<List<Recommendation>> callBack) {
        // The user id goes in the path, so userId 12 gives users/12/people.
        ApiRequestBuilder.get(createRecommendationUrl(PEOPLE_URL, userId), new TypeToken<ApiResponse<List<Recommendation>>>() {
        }.getType(), callBack).execute();
    }

    public void getSessionRecommendations(NetworkRequestCallBack<List<Recommendation>> callBack) {
        // Unlike the people call, no user id is put in the path.
        ApiRequestBuilder.get(createRecommendationUrl(SESSIONS_URL), new TypeToken<ApiResponse<List<Recommendation>>>() {
        }.getType(), callBack).execute();
    }
}
