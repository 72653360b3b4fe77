/*
 * Builds the user and sign-in calls in two ways. The identity server calls (token grants, magic
 * link email, password reset) are built against createIdentityUrl and returned as IdentityRequest
 * objects without being sent, so the caller decides when to run them. The v2 calls are built with
 * ApiRequestBuilder, executed immediately, and answer through a NetworkRequestCallBack. The token
 * grants share createTokenRequest, and the user-list endpoints share getUsers. getUserDump adds a
 * modified-since mark unless a full sync is asked for.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.IdentityParser;
import me.welretor.api.network.auth.IdentityRequest;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.ResetPasswordISResponse;
import me.welretor.model.Badge;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.FollowLink;
import me.welretor.model.GlobalUser;
import me.welretor.model.Image;
import me.welretor.model.OAuthPartner;
import me.welretor.model.PasswordResponse;
import me.welretor.model.User;
import me.welretor.model.UserDump;

/**
 * Sign-in (identity server and v2), the signed-in user and the event's attendees.
 */
public class UserV2Service extends BaseService {

    /**
     * These three paths are relative to the identity server and go through createIdentityUrl; the
     * rest are v2 paths for createApiV2Url.
     */
    private static final String TOKEN_URL = "connect/token";
    private static final String MAGIC_LINK_URL = "api/magiclink";
    private static final String RESET_PASSWORD_IS_URL = "api/password/reset";
    /**
     * The email sits in the query string, which is why authenticateEmail passes it through encode
     * first.
     */
    private static final String PASSWORD_URL = "users/password?email=%s";
    private static final String AUTHENTICATE_URL = "authenticate";
    private static final String RESET_PASSWORD_URL = "users/resetpassword";
    private static final String GLOBAL_USER_URL = "globalusers/me";
    private static final String LINK_USER_URL = "applications/%s/users";
    private static final String SETTINGS_URL = "users/me/settings";
    private static final String USER_URL = "users/%s";
    private static final String USERS_URL = "users";
    private static final String FOLLOWERS_URL = "users/%s/followers";
    private static final String FOLLOWING_URL = "users/%s/following";
    private static final String STICKERS_URL = "users/%s/badges";
    private static final String MATCHES_URL = "users/me/matches";
    private static final String USER_GROUP_USERS_URL = "usergroups/%s/users";
    private static final String LEADERBOARD_URL = "leaderboard";
    private static final String USER_GROUPS_URL = "users/me/usergroups";
    private static final String PROFILE_IMAGE_URL = "users/me/images";
    private static final String EMAIL_NOTE_URL = "users/%s/notes/email";
    /**
     * Filled with the user id, this path also serves as the sync key for that user's dump.
     */
    private static final String USER_DUMP_URL = "admin/usersync/%s";
    private static final String OAUTH_URL = "users/me/oauth/%s";

    /**
     * The grant fields go in as request params rather than a JSON body, as OAuth 2.0 token
     * endpoints take them. Each caller supplies its own grant_type.
     */
    private IdentityRequest<IdentityCredential> createTokenRequest(Map<String, String> params, IdentityRequestCallback<IdentityCredential> callback) {
        return new IdentityRequest<>(serviceInfo, Request.Method.POST, createIdentityUrl(TOKEN_URL),
                new IdentityParser<IdentityCredential>(IdentityCredential.class), callback).setParams(params);
    }

    public IdentityRequest<IdentityCredential> authenticateIdentity(String email, String password, IdentityRequestCallback<IdentityCredential> callback) {
        Map<String, String> params = new HashMap<>();
        // The OAuth 2.0 password grant, with the email sent as username.
        params.put("grant_type", "password");
        params.put("username", email);
        params.put("password", password);
        return createTokenRequest(params, callback);
    }

    public IdentityRequest<IdentityCredential> authenticateIdentityCode(String code, String redirectUrl, IdentityRequestCallback<IdentityCredential> callback) {
        Map<String, String> params = new HashMap<>();
        // The OAuth 2.0 authorization code grant; redirect_uri must match the one used when the
        // code was issued.
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("redirect_uri", redirectUrl);
        return createTokenRequest(params, callback);
    }

    public IdentityRequest<IdentityCredential> authenticateMagicLinkCode(String code, String clientIdentifier, IdentityRequestCallback<IdentityCredential> callback) {
        Map<String, String> params = new HashMap<>();
        // A grant type outside the standard OAuth 2.0 ones, left for the identity server to
        // handle; the code travels with client_identifier.
        params.put("grant_type", "magic_link");
        params.put("code", code);
        params.put("client_identifier", clientIdentifier);
        return createTokenRequest(params, callback);
    }

    public IdentityRequest<String> requestMagicLinkEmail(String email, String clientIdentifier, String platform, IdentityRequestCallback<String> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("client_identifier", clientIdentifier);
        body.addProperty("platform", platform);
        // Unlike the token grants, this call sends a JSON body, and the answer is parsed as a
        // plain String.
        return new IdentityRequest<>(serviceInfo, Request.Method.POST, createIdentityUrl(MAGIC_LINK_URL),
                new IdentityParser<String>(String.class), callback).setBody(body.toString());
    }

    public IdentityRequest<ResetPasswordISResponse> resetPasswordIdentity(String username, IdentityRequestCallback<ResetPasswordISResponse> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        // Parsed into ResetPasswordISResponse; like the other identity calls, it is returned
        // unsent.
        return new IdentityRequest<>(serviceInfo, Request.Method.POST, createIdentityUrl(RESET_PASSWORD_IS_URL),
                new IdentityParser<ResetPasswordISResponse>(ResetPasswordISResponse.class), callback).setBody(body.toString());
    }

    public void authenticateEmail(String email, NetworkRequestCallBack<PasswordResponse> callBack) {
        String url = createApiV2Url(PASSWORD_URL, encode(email));
        // Of the v2 calls here, only authenticateEmail, authenticateV2 and resetPasswordV2 set
        // setClientCredentialAllowed.
        new ApiRequestBuilder<PasswordResponse>()
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setClientCredentialAllowed(true)
                .setParser(BaseJsonParser.<PasswordResponse>forType(new TypeToken<ApiResponse<PasswordResponse>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * Signs in on the v2 API with name, password and install id; the answer is parsed as a list of
     * GlobalUser.
     */
    public void authenticateV2(String email, String password, String installId, NetworkRequestCallBack<List<GlobalUser>> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("UserName", email);
        body.addProperty("Password", password);
        body.addProperty("InstallId", installId);
        new ApiRequestBuilder<List<GlobalUser>>()
                .setUrl(createApiV2Url(AUTHENTICATE_URL))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setClientCredentialAllowed(true)
                .setParser(BaseJsonParser.<List<GlobalUser>>forType(new TypeToken<ApiResponse<List<GlobalUser>>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * Sends the user name as UserName; the Boolean answer comes from createBooleanParser.
     */
    public void resetPasswordV2(String username, NetworkRequestCallBack<Boolean> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("UserName", username);
        new ApiRequestBuilder<Boolean>()
                .setUrl(createApiV2Url(RESET_PASSWORD_URL))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setClientCredentialAllowed(true)
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    public void getGlobalUser(NetworkRequestCallBack<GlobalUser> callBack) {
        ApiRequestBuilder.get(createApiV2Url(GLOBAL_USER_URL), new TypeToken<ApiResponse<GlobalUser>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Posts an empty object to the event's users path; the answer is parsed as a list of users.
     */
    public void linkUser(String eventId, NetworkRequestCallBack<List<User>> callBack) {
        new ApiRequestBuilder<List<User>>()
                .setUrl(createApiV2Url(LINK_USER_URL, eventId))
                .setMethod(Request.Method.POST)
                .setBody("{}")
                .setParser(BaseJsonParser.<List<User>>forType(new TypeToken<ApiResponse<List<User>>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * The read counterpart of updateCurrentUserSettings; both use users/me/settings.
     */
    public void getCurrentUserSettings(NetworkRequestCallBack<CurrentUserSettings> callBack) {
        ApiRequestBuilder.get(createApiV2Url(SETTINGS_URL), new TypeToken<ApiResponse<CurrentUserSettings>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Sends the whole settings object, serialized by the v2 serializer, with PUT; the Boolean
     * parser gives the outcome.
     */
    public void updateCurrentUserSettings(CurrentUserSettings settings, NetworkRequestCallBack<Boolean> callBack) {
        new ApiRequestBuilder<Boolean>()
                .setUrl(createApiV2Url(SETTINGS_URL))
                .setMethod(Request.Method.PUT)
                .setBody(getV2JsonSerializer().toJson(settings))
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * With includeNulls, fields left null are sent too, so the server clears them.
     */
    public void updateUser(User user, boolean includeNulls, NetworkRequestCallBack<User> callBack) {
        // The id in the path comes from the user object itself, so it must be set before the call.
        String body = includeNulls ? getV2NullJsonSerializer().toJson(user) : getV2JsonSerializer().toJson(user);
        new ApiRequestBuilder<User>()
                .setUrl(createApiV2Url(USER_URL, user.getId()))
                .setMethod(Request.Method.PUT)
                .setBody(body)
                .setParser(BaseJsonParser.<User>forType(new TypeToken<ApiResponse<User>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * Connects a social network account (its token) to the signed-in user; the answer is the user.
     */
    public void updateOAuthToken(OAuthPartner partner, OAuthTokenRequest tokenRequest, NetworkRequestCallBack<User> callBack) {
        new ApiRequestBuilder<User>()
                .setUrl(createApiV2Url(OAUTH_URL, partner.name().toLowerCase(Locale.US)))
                .setMethod(Request.Method.PUT)
                .setBody(createPostGson().toJson(tokenRequest))
                .setParser(BaseJsonParser.<User>forType(new TypeToken<ApiResponse<User>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    public void getUser(String userId, NetworkRequestCallBack<User> callBack) {
        ApiRequestBuilder.get(createApiV2Url(USER_URL, userId), new TypeToken<ApiResponse<User>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Followers and following share getUsers; only the path differs.
     */
    public void getFollowers(String userId, NetworkRequestCallBack<List<User>> callBack) {
        getUsers(createApiV2Url(FOLLOWERS_URL, userId), callBack);
    }

    public void getFollowing(String userId, NetworkRequestCallBack<List<User>> callBack) {
        getUsers(createApiV2Url(FOLLOWING_URL, userId), callBack);
    }

    /**
     * The signed-in user starts following the user, or with follow false stops; the answer is the
     * follow link.
     */
    public void follow(String userId, boolean follow, NetworkRequestCallBack<FollowLink> callBack) {
        // follow posts to, and deletes from, the same followers path that getFollowers reads.
        ApiRequestBuilder<FollowLink> builder = new ApiRequestBuilder<FollowLink>()
                .setUrl(createApiV2Url(FOLLOWERS_URL, userId))
                .setMethod(follow ? Request.Method.POST : Request.Method.DELETE)
                .setParser(BaseJsonParser.<FollowLink>forType(new TypeToken<ApiResponse<FollowLink>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack);
        // Only the POST has a body; the DELETE goes out without one.
        if (follow) {
            builder.setBody("{}");
        }
        builder.build().execute();
    }

    /**
     * The path asks for badges, and the answer is parsed as List<Badge>.
     */
    public void getStickers(String userId, NetworkRequestCallBack<List<Badge>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(STICKERS_URL, userId), new TypeToken<ApiResponse<List<Badge>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Nothing is sent when the query cannot be encoded.
     */
    public void searchUsers(String query, NetworkRequestCallBack<List<User>> callBack) {
        // A null from appendSearchQuery leaves the callback uncalled.
        String url = appendSearchQuery(createApiV2Url(USERS_URL), query);
        if (url != null) {
            getUsers(url, callBack);
        }
    }

    /**
     * Each call that returns users goes through getUsers with its own path: all users, matches,
     * group members and the leaderboard.
     */
    public void getAllUsers(NetworkRequestCallBack<List<User>> callBack) {
        getUsers(createApiV2Url(USERS_URL), callBack);
    }

    public void getUserMatches(NetworkRequestCallBack<List<User>> callBack) {
        getUsers(createApiV2Url(MATCHES_URL), callBack);
    }

    public void getUsersInUserGroup(String groupId, NetworkRequestCallBack<List<User>> callBack) {
        getUsers(createApiV2Url(USER_GROUP_USERS_URL, groupId), callBack);
    }

    public void getLeaderboard(NetworkRequestCallBack<List<User>> callBack) {
        getUsers(createApiV2Url(LEADERBOARD_URL), callBack);
    }

    /**
     * The group ids are serialized as a bare JSON array, so ids 3 and 5 give [3,5]; the answer is
     * parsed as a User.
     */
    public void updateUserGroups(List<Integer> userGroups, NetworkRequestCallBack<User> callBack) {
        new ApiRequestBuilder<User>()
                .setUrl(createApiV2Url(USER_GROUPS_URL))
                .setMethod(Request.Method.PUT)
                .setBody(createPostGson().toJson(userGroups))
                .setParser(BaseJsonParser.<User>forType(new TypeToken<ApiResponse<User>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * The raw JPEG bytes are the body, sent with the JPEG content type instead of JSON, and
     * createImageParser reads the answer into an Image.
     */
    public void uploadProfileImage(byte[] image, NetworkRequestCallBack<Image> callBack) {
        new ApiRequestBuilder<Image>()
                .setUrl(createApiV2Url(PROFILE_IMAGE_URL))
                .setMethod(Request.Method.POST)
                .setBody(image)
                .setContentType(ApiRequestBuilder.CONTENT_TYPE_JPEG)
                .setParser(createImageParser())
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * The note text goes in Content; the user id chooses the path.
     */
    public void emailSessionNote(String userId, String noteContent, NetworkRequestCallBack<Boolean> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Content", noteContent);
        new ApiRequestBuilder<Boolean>()
                .setUrl(createApiV2Url(EMAIL_NOTE_URL, userId))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * Without forceSync only what changed since the last stored dump is asked for.
     */
    public void getUserDump(String userId, boolean forceSync, NetworkRequestCallBack<UserDump> callBack) {
        // syncType is the path without the base address, so for user 7 it is admin/usersync/7.
        // Each user's dump therefore keeps its own modified-since mark, while url is the full
        // address.
        String syncType = String.format(USER_DUMP_URL, userId);
        String url = createApiV2Url(USER_DUMP_URL, userId);
        // UserDumpFetcher passes false here, so its fetches are incremental; true asks for the
        // whole dump.
        if (!forceSync) {
            url = appendModifiedSince(url, syncType);
        }
        ApiRequestBuilder.get(url, new TypeToken<ApiResponse<UserDump>>() {
        }.getType(), callBack).execute();
    }

    /**
     * The shared GET and parser for every call whose answer is a list of users.
     */
    private void getUsers(String url, NetworkRequestCallBack<List<User>> callBack) {
        ApiRequestBuilder.get(url, new TypeToken<ApiResponse<List<User>>>() {
        }.getType(), callBack).execute();
    }
}
