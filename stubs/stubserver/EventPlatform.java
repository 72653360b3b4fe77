/*
 * Serves every route from memory: the constructor loads the events of the data file, and later
 * requests, posts and socket subscriptions change only these maps and lists, so nothing outlives
 * the object. handle routes by path prefix. Identity, social, asset, image and tile GETs are
 * served without a token. Every other call needs a live bearer token from mAccessTokens and then
 * an account. All v2 calls after the event list and link calls, and all exhibitor, chat and
 * recommendation calls, also need the event that POST applications/{id}/users linked. handle, the
 * test readers and the socket methods are synchronized, so one call at a time touches the shared
 * state.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the event platform's services, behind StandInServer: the identity server (sign-in:
 * any non-empty email and password get a token), the v2 API, the exhibitor, chat and
 * recommendation APIs and the chat web socket, and LinkedIn's web API (under /social/, where the
 * app's social setting sends it). It holds the events of the data file in memory,
 * answers in the envelope the app reads ({"Value", "Message", "ErrorCode"}, upper camel case keys),
 * and keeps what the app posts for later reads.
 */
public class EventPlatform {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new Gson();
    private static final long TOKEN_LIFETIME = 3600 * 1000L;
    /**
     * Seconds a client waits between two reads of a live poll (X-DDAPI-Backoff).
     */
    static final int POLL_BACKOFF_SECONDS = 10;
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    /**
     * The recommendation algorithms: the sessions most put on agendas, the people sharing most
     * interest groups.
     */
    private static final int POPULAR_SESSIONS = 1;
    private static final int SHARED_INTERESTS = 2;

    // ---- requests and answers

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        final Map<String, String> headers;
        final byte[] body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        String text() {
            return new String(body, UTF8);
        }

        JsonObject json() {
            JsonElement element = new JsonParser().parse(text());
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            for (String pair : text().split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    try {
                        form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return form;
        }
    }

    public static class Response {
        public final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, JsonElement json) {
            return new Response(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(UTF8));
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(UTF8));
        }

        static Response ok(JsonElement value) {
            JsonObject envelope = new JsonObject();
            envelope.add("Value", value == null ? JsonNull.INSTANCE : value);
            return json(200, envelope);
        }

        static Response ok(boolean value) {
            return ok(new com.google.gson.JsonPrimitive(value));
        }

        static Response error(int status, String message, int errorCode) {
            JsonObject envelope = new JsonObject();
            envelope.add("Value", JsonNull.INSTANCE);
            envelope.addProperty("Message", message);
            envelope.addProperty("ErrorCode", errorCode);
            return json(status, envelope);
        }

        static Response identityError(int status, String error, String description) {
            JsonObject body = new JsonObject();
            body.addProperty("error", error);
            body.addProperty("error_description", description);
            return json(status, body);
        }
    }

    // ---- state

    private static class Account {
        final String email;
        final JsonObject globalUser;
        String linkedEventId;
        final Map<String, String> userIds = new HashMap<>();

        Account(String email, JsonObject globalUser) {
            this.email = email;
            this.globalUser = globalUser;
        }
    }

    private static class Token {
        final String email;
        long expiresAt;

        Token(String email, long expiresAt) {
            this.email = email;
            this.expiresAt = expiresAt;
        }
    }

    private static class Event {
        final String id;
        final JsonObject admin;
        final JsonObject dump;
        final List<JsonObject> users = new ArrayList<>();
        final Map<String, List<JsonObject>> collections = new HashMap<>();

        Event(JsonObject data) {
            admin = data.getAsJsonObject("Event");
            id = admin.get("Id").getAsString();
            dump = data.has("DataDump") ? data.getAsJsonObject("DataDump") : new JsonObject();
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    List<JsonObject> list = "Users".equals(entry.getKey()) ? users : collection(entry.getKey());
                    for (JsonElement element : entry.getValue().getAsJsonArray()) {
                        list.add(element.getAsJsonObject());
                    }
                }
            }
        }

        List<JsonObject> collection(String name) {
            List<JsonObject> list = collections.get(name);
            if (list == null) {
                list = new ArrayList<>();
                collections.put(name, list);
            }
            return list;
        }

        List<JsonObject> dumpList(String name) {
            List<JsonObject> list = new ArrayList<>();
            if (dump.has(name)) {
                for (JsonElement element : dump.getAsJsonArray(name)) {
                    list.add(element.getAsJsonObject());
                }
            }
            return list;
        }

        JsonObject user(String id) {
            return findById(users, id);
        }

        JsonObject item(String id) {
            return findById(dumpList("Items"), id);
        }
    }

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Token> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, String> mMagicLinkCodes = new HashMap<>();
    private final Map<String, String> mAuthorizationCodes = new HashMap<>();
    private final Map<String, Event> mEvents = new LinkedHashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final List<JsonObject> mOutbox = new ArrayList<>();
    private final Map<StandInServer.SocketSession, Set<Integer>> mSocketRooms = new HashMap<>();
    private String mBaseUrl = "";
    private int mNextId = 1000;
    /**
     * LinkedIn's stand-in: the member signed in to LinkedIn in the device's browser, the codes and
     * tokens it gave the app.
     */
    private JsonObject mLinkedInMember;
    private final Set<String> mLinkedInCodes = new HashSet<>();
    private final Set<String> mLinkedInTokens = new HashSet<>();

    EventPlatform(Reader dataFile) {
        JsonObject data = new JsonParser().parse(dataFile).getAsJsonObject();
        for (JsonElement event : data.getAsJsonArray("Events")) {
            Event e = new Event(event.getAsJsonObject());
            mEvents.put(e.id, e);
        }
        if (data.has("LinkedIn")) {
            mLinkedInMember = data.getAsJsonObject("LinkedIn").getAsJsonObject("Member");
        }
    }

    /**
     * Overwrites AssetPackageUrl in each event's admin object, so the data file's value gives way
     * to this server's own /assets/ address; it must run before clients read the event list.
     */
    void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        for (Event event : mEvents.values()) {
            event.admin.addProperty("AssetPackageUrl", baseUrl + "/assets/" + event.id + ".zip");
        }
    }

    // ---- what tests read

    /**
     * The JSON of a collection that the app writes to (e.g. "Favorites", "Leads", "Messages",
     * "Users").
     */
    public synchronized String collectionJson(String eventId, String collection) {
        Event event = mEvents.get(eventId);
        return GSON.toJson("Users".equals(collection) ? event.users : event.collection(collection));
    }

    /**
     * The mails the platform sent (collateral, notes, password resets).
     */
    public synchronized String outboxJson() {
        return GSON.toJson(mOutbox);
    }

    /**
     * The code of the last magic link asked for this email, which the mail would carry.
     */
    public synchronized String magicLinkCode(String email) {
        String code = null;
        for (Map.Entry<String, String> entry : mMagicLinkCodes.entrySet()) {
            if (entry.getValue().startsWith(email.toLowerCase(Locale.US) + "\n")) {
                code = entry.getKey();
            }
        }
        return code;
    }

    /**
     * Lets every access token expire, so that the next call must refresh its token.
     */
    public synchronized void expireAccessTokens() {
        for (Token token : mAccessTokens.values()) {
            token.expiresAt = 0;
        }
    }

    // ---- routing

    synchronized Response handle(Request r) {
        String path = r.path;
        if (path.startsWith("/identity/")) {
            return identity(r, path.substring("/identity/".length()));
        }
        if (path.startsWith("/social/")) {
            return social(r, path.substring("/social/".length()));
        }
        String[] assets = match("/assets/*", path);
        if (assets != null && "GET".equals(r.method)) {
            Event event = mEvents.get(assets[0].replace(".zip", ""));
            return event == null ? Response.error(404, "No such event.", 404) : new Response(200, "application/zip", assetPackage(event));
        }
        // Served as image/jpeg whatever bytes were uploaded through storeImage; the format is
        // neither checked nor converted.
        if (path.startsWith("/images/") && "GET".equals(r.method)) {
            byte[] image = mImages.get(path.substring("/images/".length()));
            return image == null ? Response.error(404, "No such image.", 404) : new Response(200, "image/jpeg", image);
        }
        if (path.startsWith("/tiles/") && "GET".equals(r.method)) {
            byte[] tile = floorPlanTile(path.substring("/tiles/".length()));
            return tile == null ? Response.error(404, "No such tile.", 404) : new Response(200, "image/png", tile);
        }
        String email = authenticate(r);
        if (email == null) {
            // The 401 carries no WWW-Authenticate header, which RFC 6750 asks a resource server to
            // send when a bearer token is missing or invalid.
            return Response.error(401, "The access token is missing or has expired.", 401);
        }
        Account account = mAccounts.get(email);
        if (path.startsWith("/v2/")) {
            String rest = path.substring("/v2/".length());
            Response publicAnswer = v2Public(r, rest);
            if (publicAnswer != null) {
                return publicAnswer;
            }
            if (account == null) {
                return Response.error(403, "Sign in first.", 403);
            }
            return v2(r, rest, account);
        }
        if (account == null) {
            return Response.error(403, "Sign in first.", 403);
        }
        Event event = mEvents.get(account.linkedEventId);
        if (event == null) {
            return Response.error(400, "Pick an event first.", 400);
        }
        String me = account.userIds.get(event.id);
        if (path.startsWith("/exhibitor/")) {
            return exhibitor(r, path.substring("/exhibitor/".length()), account, event, me);
        }
        if (path.startsWith("/chat/")) {
            return chat(r, path.substring("/chat/".length()), event, me);
        }
        if (path.startsWith("/recommendation/")) {
            return recommendation(r, path.substring("/recommendation/".length()), event, me);
        }
        return Response.error(404, "No such address: " + path, 404);
    }

    /**
     * The email of the bearer token's account; "" for a token of the app alone (client
     * credentials); null for no valid token.
     */
    private String authenticate(Request r) {
        String authorization = r.header("Authorization");
        // Only the Authorization header is read, and its scheme must be spelled exactly "Bearer ".
        // RFC 6750 also allows access_token in a form body or query, and HTTP treats scheme names
        // case-insensitively, so requests of those kinds get 401 here.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = mAccessTokens.get(authorization.substring("Bearer ".length()).trim());
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return token.email;
    }

    private static String[] match(String pattern, String path) {
        String[] patternParts = pattern.split("/");
        String[] pathParts = path.split("/");
        if (patternParts.length != pathParts.length) {
            return null;
        }
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < patternParts.length; i++) {
            if ("*".equals(patternParts[i])) {
                captured.add(pathParts[i]);
            } else if (!patternParts[i].equals(pathParts[i])) {
                return null;
            }
        }
        return captured.toArray(new String[0]);
    }

    private static boolean is(Request r, String method, String pattern, String path) {
        return method.equals(r.method) && match(pattern, path) != null;
    }

    // ---- the social networks' web APIs (LinkedIn)

    private Response social(Request r, String path) {
        // No sign-in or consent page is shown: the redirect comes at once, as if the member in the
        // data file had approved. client_id, response_type and scope are ignored, and redirect_uri
        // is not checked against registered addresses, all of which LinkedIn's OAuth 2 endpoint
        // checks.
        if (is(r, "GET", "www.linkedin.com/uas/oauth2/authorization", path)) {
            String redirect = r.query.get("redirect_uri");
            if (isBlank(redirect)) {
                return Response.identityError(400, "invalid_request", "redirect_uri is required");
            }
            String location = redirect + (redirect.contains("?") ? "&" : "?");
            if (mLinkedInMember == null) {
                // With no LinkedIn member in the data file, every authorization ends with
                // access_denied, the error OAuth 2 gives when the member refuses.
                location += "error=access_denied";
            } else {
                String code = "lc-" + UUID.randomUUID();
                mLinkedInCodes.add(code);
                location += "code=" + code + "&state=" + r.query.get("state");
            }
            Response response = Response.text(302, "");
            response.headers.put("Location", location);
            return response;
        }
        // Matched for any method, with the code read from the query string. grant_type,
        // redirect_uri, client_id and client_secret are not checked as a real token endpoint would
        // check them. A code is single use, since remove drops it on exchange, but it never
        // expires by time.
        if (match("www.linkedin.com/uas/oauth2/accessToken", path) != null) {
            if (!mLinkedInCodes.remove(r.query.get("code"))) {
                return Response.identityError(400, "invalid_grant", "The code is invalid or expired");
            }
            String token = "lt-" + UUID.randomUUID();
            mLinkedInTokens.add(token);
            JsonObject body = new JsonObject();
            body.addProperty("access_token", token);
            // 5184000 seconds is 60 days (5184000 / 86400); the tokens handed out never expire
            // here, since nothing removes them from mLinkedInTokens.
            body.addProperty("expires_in", 5184000);
            return Response.json(200, body);
        }
        // Any path under people/~ gets the whole member object as JSON, whatever field selector
        // follows, where LinkedIn's v1 API returned only the selected fields. A header holding the
        // bare token without "Bearer " also passes, because replaceFirst then leaves it unchanged.
        if (path.startsWith("api.linkedin.com/v1/people/~") && "GET".equals(r.method)) {
            String authorization = r.header("Authorization");
            if (authorization == null || !mLinkedInTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                return Response.identityError(401, "unauthorized", "The access token is invalid");
            }
            return Response.json(200, mLinkedInMember);
        }
        return Response.identityError(404, "not_found", path);
    }

    // ---- identity server

    private Response identity(Request r, String path) {
        if (is(r, "POST", "connect/token", path)) {
            return token(r.form());
        }
        // The code is issued for the login_hint email without authenticating anyone, while OAuth 2
        // has the authorization server authenticate the user first. client_id, response_type and
        // state are ignored, and state is not echoed in the redirect as RFC 6749 requires when a
        // client sends it.
        if (is(r, "GET", "connect/authorize", path)) {
            String email = r.query.get("login_hint");
            String redirect = r.query.get("redirect_uri");
            if (isBlank(email) || isBlank(redirect)) {
                return Response.identityError(400, "invalid_request", "login_hint and redirect_uri are required");
            }
            String code = UUID.randomUUID().toString();
            mAuthorizationCodes.put(code, email.toLowerCase(Locale.US));
            Response response = Response.text(302, "");
            response.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            return response;
        }
        if (is(r, "POST", "api/magiclink", path)) {
            JsonObject body = r.json();
            String email = string(body, "email");
            if (isBlank(email)) {
                return Response.identityError(400, "invalid_request", "email is required");
            }
            String code = UUID.randomUUID().toString();
            // The value joins the lower-cased email and the client identifier with a newline;
            // magicLinkCode and the magic_link grant split it on that newline. Codes never expire
            // by time, only on use.
            mMagicLinkCodes.put(code, email.toLowerCase(Locale.US) + "\n" + string(body, "client_identifier"));
            mail(email, "Your sign-in link", "Open the app with this link: welretor://signin?code=" + code);
            return Response.text(200, "Ok");
        }
        if (is(r, "POST", "api/password/reset", path)) {
            String username = string(r.json(), "username");
            if (username == null || !mAccounts.containsKey(username.toLowerCase(Locale.US))) {
                return Response.identityError(404, "not_found", "No account with this email address");
            }
            mail(username, "Reset your password", "Follow the link to choose a new password.");
            JsonObject body = new JsonObject();
            body.addProperty("email_sent", true);
            return Response.json(200, body);
        }
        return Response.identityError(404, "not_found", path);
    }

    /**
     * The form is parsed from the body whatever its content type. No grant authenticates the
     * client, since no client id or secret is read, which RFC 6749 requires of confidential
     * clients and of the client_credentials grant.
     */
    private Response token(Map<String, String> form) {
        String grant = form.get("grant_type");
        String email;
        if ("password".equals(grant)) {
            email = form.get("username");
            if (isBlank(email)) {
                return Response.identityError(400, "invalid_grant", "The email address is invalid");
            }
            if (isBlank(form.get("password"))) {
                return Response.identityError(400, "invalid_grant", "The password is invalid: it is empty");
            }
        } else if ("refresh_token".equals(grant)) {
            email = mRefreshTokens.get(form.get("refresh_token"));
            if (email == null) {
                return Response.identityError(400, "invalid_grant", "The refresh token is invalid");
            }
        } else if ("client_credentials".equals(grant)) {
            return Response.json(200, newToken(""));
        } else if ("authorization_code".equals(grant)) {
            // The redirect_uri of the authorize call is neither stored nor compared, though RFC
            // 6749 has the token endpoint check it when the authorization request carried one.
            email = mAuthorizationCodes.remove(form.get("code"));
            if (email == null) {
                return Response.identityError(400, "invalid_grant", "The code is invalid or expired");
            }
        } else if ("magic_link".equals(grant)) {
            String owner = mMagicLinkCodes.get(form.get("code"));
            if (owner == null || !owner.endsWith("\n" + form.get("client_identifier"))) {
                return Response.identityError(400, "invalid_grant", "The link is invalid or expired");
            }
            mMagicLinkCodes.remove(form.get("code"));
            email = owner.substring(0, owner.indexOf('\n'));
        } else {
            return Response.identityError(400, "unsupported_grant_type", String.valueOf(grant));
        }
        account(email);
        return Response.json(200, newToken(email.toLowerCase(Locale.US)));
    }

    /**
     * A new access token (and, for an account, a refresh token) in the OAuth 2 token answer.
     */
    private JsonObject newToken(String email) {
        String accessToken = "at-" + UUID.randomUUID();
        mAccessTokens.put(accessToken, new Token(email, System.currentTimeMillis() + TOKEN_LIFETIME));
        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", TOKEN_LIFETIME / 1000);
        if (!email.isEmpty()) {
            String refreshToken = "rt-" + UUID.randomUUID();
            mRefreshTokens.put(refreshToken, email);
            body.addProperty("refresh_token", refreshToken);
        }
        return body;
    }

    private Account account(String email) {
        String key = email.toLowerCase(Locale.US);
        Account account = mAccounts.get(key);
        if (account == null) {
            JsonObject globalUser = new JsonObject();
            globalUser.addProperty("Id", "g" + nextId());
            globalUser.addProperty("UserName", email);
            globalUser.addProperty("EmailAddress", email);
            account = new Account(key, globalUser);
            mAccounts.put(key, account);
        }
        return account;
    }

    // ---- v2 API

    /**
     * The calls that need no account (sign-in and password reset); null for any other.
     */
    private Response v2Public(Request r, String path) {
        if (is(r, "GET", "users/password", path)) {
            // Registration is closed: every email signs in with its password (1404), none gets one.
            return Response.error(400, "Enter your password to sign in.", 1404);
        }
        if (is(r, "POST", "authenticate", path)) {
            JsonObject body = r.json();
            String email = string(body, "UserName");
            if (isBlank(email)) {
                return Response.error(400, "Enter your email address to sign in.", 2500);
            }
            if (isBlank(string(body, "Password"))) {
                return Response.error(400, "Enter your password to sign in.", 2500);
            }
            Account account = account(email);
            JsonObject globalUser = account.globalUser.deepCopy();
            globalUser.add("PasswordToken", newToken(account.email).get("access_token"));
            return Response.ok(array(globalUser));
        }
        if (is(r, "POST", "users/resetpassword", path)) {
            String username = string(r.json(), "UserName");
            if (username == null || !mAccounts.containsKey(username.toLowerCase(Locale.US))) {
                return Response.error(404, "The email address " + username + " does not exist.", 1106);
            }
            mail(username, "Reset your password", "Follow the link to choose a new password.");
            return Response.ok(true);
        }
        return null;
    }

    private Response v2(Request r, String path, Account account) {
        String[] p;
        if (is(r, "GET", "globalusers/me", path)) {
            return Response.ok(account.globalUser);
        }
        if (is(r, "GET", "applications", path)) {
            JsonArray events = new JsonArray();
            for (Event event : mEvents.values()) {
                events.add(event.admin);
            }
            return Response.ok(events);
        }
        if ((p = match("applications/*", path)) != null && "GET".equals(r.method)) {
            Event event = mEvents.get(p[0]);
            return event == null ? Response.error(404, "No such event.", 404) : Response.ok(array(event.admin));
        }
        if ((p = match("applications/*/users", path)) != null && "POST".equals(r.method)) {
            Event event = mEvents.get(p[0]);
            if (event == null) {
                return Response.error(404, "No such event.", 404);
            }
            return Response.ok(array(link(account, event, r.header("Authorization").substring("Bearer ".length()))));
        }

        Event event = mEvents.get(account.linkedEventId);
        if (event == null) {
            return Response.error(400, "Pick an event first.", 400);
        }
        String me = account.userIds.get(event.id);
        JsonObject meUser = event.user(me);

        if (is(r, "GET", "users/me/settings", path)) {
            return Response.ok(settings(event, me));
        }
        if (is(r, "PUT", "users/me/settings", path)) {
            JsonObject settings = settings(event, me);
            merge(settings, r.json());
            return Response.ok(true);
        }
        if (is(r, "GET", "users/me/matches", path)) {
            List<JsonObject> matches = new ArrayList<>();
            for (JsonObject user : event.users) {
                if (!user.get("Id").getAsString().equals(me) && sharedGroups(user, meUser) > 0) {
                    matches.add(user);
                }
            }
            return Response.ok(users(event, matches, me));
        }
        if (is(r, "PUT", "users/me/usergroups", path)) {
            meUser.add("UserGroups", new JsonParser().parse(r.text()));
            touch(meUser);
            return Response.ok(meUser);
        }
        if (is(r, "POST", "users/me/images", path)) {
            JsonObject image = storeImage(r.body);
            meUser.addProperty("ImageUrl", image.get("Url").getAsString());
            touch(meUser);
            return Response.ok(array(image));
        }
        if ((p = match("users/me/oauth/*", path)) != null && "PUT".equals(r.method)) {
            JsonObject token = r.json();
            if (isBlank(string(token, "Token"))) {
                return Response.error(400, "The network's token is missing.", 400);
            }
            if ("facebook".equals(p[0])) {
                meUser.add("FacebookUserId", token.get("FacebookUserId"));
                meUser.addProperty("IsOAuthConnectedToFacebook", true);
            }
            touch(meUser);
            return Response.ok(meUser);
        }
        if (is(r, "GET", "users", path)) {
            String q = r.query.get("q");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : event.users) {
                if (!bool(user, "IsDisabled") && (q == null || matchesUser(user, q))) {
                    found.add(user);
                }
            }
            return Response.ok(users(event, found, me));
        }
        if ((p = match("users/*", path)) != null) {
            JsonObject user = event.user(p[0]);
            if (user == null) {
                return Response.error(404, "This user does not exist.", 404);
            }
            if ("GET".equals(r.method)) {
                return Response.ok(userFor(event, user, me));
            }
            if ("PUT".equals(r.method)) {
                return updateUser(event, user, me, r.json());
            }
        }
        if ((p = match("users/*/followers", path)) != null) {
            List<JsonObject> follows = event.collection("Follows");
            if ("GET".equals(r.method)) {
                return Response.ok(users(event, related(event, follows, "FollowingId", p[0], "FollowerId"), me));
            }
            JsonObject target = event.user(p[0]);
            if (target == null) {
                return Response.error(404, "This user does not exist.", 404);
            }
            JsonObject link = find(follows, "FollowerId", me, "FollowingId", p[0]);
            if ("POST".equals(r.method)) {
                if (link == null) {
                    link = record("FollowerId", me, "FollowingId", p[0]);
                    follows.add(link);
                }
                return Response.ok(followLink(link, target, false));
            }
            if ("DELETE".equals(r.method)) {
                if (link == null) {
                    return Response.error(404, "You do not follow this user.", 404);
                }
                follows.remove(link);
                return Response.ok(followLink(link, target, true));
            }
        }
        if ((p = match("users/*/following", path)) != null && "GET".equals(r.method)) {
            return Response.ok(users(event, related(event, event.collection("Follows"), "FollowerId", p[0], "FollowingId"), me));
        }
        if ((p = match("users/*/badges", path)) != null && "GET".equals(r.method)) {
            JsonArray badges = new JsonArray();
            for (JsonObject badge : event.collection("Badges")) {
                if (contains(badge.getAsJsonArray("AwardedTo"), p[0])) {
                    JsonObject copy = badge.deepCopy();
                    copy.remove("AwardedTo");
                    badges.add(copy);
                }
            }
            return Response.ok(badges);
        }
        if ((p = match("users/*/notes/email", path)) != null && "POST".equals(r.method)) {
            JsonObject user = event.user(p[0]);
            if (user == null) {
                return Response.error(404, "This user does not exist.", 404);
            }
            mail(string(user, "EmailAddress"), "Your session note", string(r.json(), "Content"));
            return Response.ok(true);
        }
        if ((p = match("users/*/availability", path)) != null && "GET".equals(r.method)) {
            int minutes = Integer.parseInt(r.query.containsKey("duration") ? r.query.get("duration") : "30");
            JsonObject response = new JsonObject();
            response.add("Value", availability(event, me, p[0], minutes));
            return Response.ok(response);
        }
        if ((p = match("admin/usersync/*", path)) != null && "GET".equals(r.method)) {
            if (!p[0].equals(me)) {
                return Response.error(403, "This is not your data.", 403);
            }
            return Response.ok(userDump(event, me, since(r.query.get("modifiedSince"))));
        }
        if (is(r, "GET", "admin/datasync", path)) {
            return Response.ok(dataDump(event, since(r.query.get("modifiedSince"))));
        }
        if ((p = match("usergroups/*/users", path)) != null && "GET".equals(r.method)) {
            List<JsonObject> members = new ArrayList<>();
            for (JsonObject user : event.users) {
                if (contains(user.getAsJsonArray("UserGroups"), p[0])) {
                    members.add(user);
                }
            }
            return Response.ok(users(event, members, me));
        }
        if (is(r, "GET", "leaderboard", path)) {
            List<JsonObject> ranked = new ArrayList<>();
            for (JsonObject user : event.users) {
                if (!bool(user, "IsGuest") && !bool(user, "IsDisabled")) {
                    ranked.add(user);
                }
            }
            Collections.sort(ranked, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return integer(b, "Score") - integer(a, "Score");
                }
            });
            return Response.ok(users(event, ranked, me));
        }
        if (is(r, "GET", "mentions", path)) {
            JsonArray mentions = new JsonArray();
            for (JsonObject user : event.users) {
                if (!user.get("Id").getAsString().equals(me) && matchesUser(user, r.query.get("q"))) {
                    JsonObject mention = new JsonObject();
                    mention.add("Id", user.get("Id"));
                    mention.add("FirstName", user.get("FirstName"));
                    mention.add("LastName", user.get("LastName"));
                    mention.add("ImageUrl", user.get("ImageUrl"));
                    mentions.add(mention);
                }
            }
            return Response.ok(mentions);
        }
        if (is(r, "GET", "hashtags", path)) {
            return Response.ok(hashtags(event, r.query.get("q")));
        }
        if (is(r, "GET", "booths", path)) {
            return Response.ok(array(event.collection("Booths")));
        }
        if ((p = match("notifications/*/read", path)) != null && "POST".equals(r.method)) {
            JsonObject notification = findById(event.collection("Notifications"), p[0]);
            if (notification == null) {
                return Response.error(404, "This notification does not exist.", 404);
            }
            markRead(notification, me);
            return Response.ok((JsonElement) null);
        }
        if (is(r, "POST", "notifications/read", path)) {
            for (JsonObject notification : event.collection("Notifications")) {
                markRead(notification, me);
            }
            return Response.ok((JsonElement) null);
        }
        if (is(r, "POST", "devices", path)) {
            JsonObject device = r.json();
            if (isBlank(string(device, "RegistrationId"))) {
                return Response.error(400, "The registration id is missing.", 400);
            }
            device.addProperty("UserId", me);
            event.collection("Devices").add(device);
            return Response.ok((JsonElement) null);
        }
        if (is(r, "POST", "metrics", path)) {
            for (JsonElement metric : new JsonParser().parse(r.text()).getAsJsonArray()) {
                event.collection("Metrics").add(metric.getAsJsonObject());
            }
            return Response.ok((JsonElement) null);
        }
        if (is(r, "POST", "leads", path)) {
            JsonObject lead = r.json();
            // A lead sent again (with a note or a rating) replaces the one stored under its id or
            // under the temp id that the capturing device gave it.
            JsonObject stored = find(event.collection("Leads"), "Id", string(lead, "Id"));
            if (stored == null) {
                stored = find(event.collection("Leads"), "TempId", string(lead, "TempId"), "CapturerId", me);
            }
            event.collection("Leads").remove(stored);
            lead.addProperty("Id", stored != null ? string(stored, "Id") : String.valueOf(nextId()));
            // The badge's identifier names the attendee, whose details the lead takes.
            JsonObject leadUser = lead.getAsJsonObject("LeadUser");
            JsonObject scanned = leadUser == null ? null : event.user(string(leadUser, "Identifier"));
            for (String key : new String[]{"Id", "FirstName", "LastName", "EmailAddress", "ImageUrl", "Title", "Company"}) {
                if (scanned != null && scanned.has(key)) {
                    leadUser.add(key, scanned.get(key));
                }
            }
            lead.addProperty("CapturerId", me);
            touch(lead);
            event.collection("Leads").add(lead);
            return Response.ok(lead);
        }
        if (is(r, "GET", "leads", path)) {
            JsonArray leads = new JsonArray();
            for (JsonObject lead : event.collection("Leads")) {
                if (me.equals(string(lead, "CapturerId")) || isStaff(event.item(string(lead, "ItemId")), me)) {
                    leads.add(lead);
                }
            }
            return Response.ok(leads);
        }
        Response answer = items(r, path, event, me, meUser);
        if (answer == null) {
            answer = polls(r, path, event, me);
        }
        if (answer == null) {
            answer = meetings(r, path, event, me);
        }
        if (answer == null) {
            answer = offers(r, path, event, me);
        }
        if (answer == null) {
            answer = activities(r, path, event, me, meUser);
        }
        return answer != null ? answer : Response.error(404, "No such address: " + r.method + " " + path, 404);
    }

    /**
     * Links the account to the event: the attendee with its email, or a new attendee. The token
     * of the call becomes the user's password token.
     */
    private JsonObject link(Account account, Event event, String token) {
        account.linkedEventId = event.id;
        String userId = account.userIds.get(event.id);
        JsonObject user = userId != null ? event.user(userId) : null;
        if (user == null) {
            for (JsonObject candidate : event.users) {
                if (account.email.equalsIgnoreCase(string(candidate, "EmailAddress"))) {
                    user = candidate;
                }
            }
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("Id", String.valueOf(nextId()));
            user.addProperty("UserName", account.email);
            user.addProperty("EmailAddress", account.email);
            user.addProperty("FirstName", account.email.substring(0, Math.max(0, account.email.indexOf('@'))));
            user.addProperty("AllowMessaging", true);
            user.addProperty("IsProfileSetup", false);
            user.add("UserGroups", new JsonArray());
            touch(user);
            event.users.add(user);
        }
        account.userIds.put(event.id, user.get("Id").getAsString());
        JsonObject linked = user.deepCopy();
        linked.addProperty("PasswordToken", token);
        return linked;
    }

    private Response updateUser(Event event, JsonObject user, String me, JsonObject changes) {
        if (!user.get("Id").getAsString().equals(me)) {
            return Response.error(403, "You can only change your own profile.", 403);
        }
        String userName = string(changes, "UserName");
        if (!isBlank(userName)) {
            for (JsonObject other : event.users) {
                if (other != user && userName.equalsIgnoreCase(string(other, "UserName"))) {
                    return Response.error(409, "This user name is registered to another account.", 316);
                }
            }
        }
        // What the platform keeps for itself: points, roles, relations and the Facebook link.
        for (String own : new String[]{"Id", "PasswordToken", "Score", "IsGuest", "IsExhibitor", "IsScanner",
                "IsFollowedByCurrentUser", "IsFollowingCurrentUser", "IsOAuthConnectedToFacebook"}) {
            changes.remove(own);
        }
        merge(user, changes);
        user.addProperty("IsProfileSetup", true);
        touch(user);
        return Response.ok(user);
    }

    private Response items(Request r, String path, Event event, String me, JsonObject meUser) {
        String[] p;
        if ((p = match("items/*", path)) != null && "GET".equals(r.method)) {
            JsonObject item = event.item(p[0]);
            return item == null ? Response.error(404, "This item does not exist.", 404) : Response.ok(itemFor(event, item, me));
        }
        if (p == null && (p = match("items/*/*", path)) == null) {
            return null;
        }
        String itemId = p[0];
        JsonObject item = event.item(itemId);
        if (item == null) {
            return Response.error(404, "This item does not exist.", 404);
        }
        String what = path.substring(path.lastIndexOf('/') + 1);
        if ("ratings".equals(what) && "GET".equals(r.method)) {
            return Response.ok(ratings(event, itemId));
        }
        if ("ratings".equals(what) && "POST".equals(r.method)) {
            JsonObject body = r.json();
            List<JsonObject> ratings = event.collection("Ratings");
            JsonObject rating = find(ratings, "ItemId", itemId, "UserId", me);
            if (rating == null) {
                rating = record("ItemId", itemId, "UserId", me);
                ratings.add(rating);
            }
            rating.addProperty("Rating", integer(body, "Rating"));
            rating.addProperty("Comments", string(body, "Comment"));
            touch(rating);
            return Response.ok(rating(event, rating));
        }
        if ("showups".equals(what) && "POST".equals(r.method)) {
            List<JsonObject> showups = event.collection("Showups");
            JsonObject showup = find(showups, "ItemId", itemId, "UserId", me);
            if (showup == null) {
                showup = record("ItemId", itemId, "UserId", me);
                showups.add(showup);
            }
            return Response.ok(showup(event, showup));
        }
        if ("favorites".equals(what)) {
            List<JsonObject> favorites = event.collection("Favorites");
            JsonObject favorite = find(favorites, "ItemId", itemId, "UserId", me);
            if ("POST".equals(r.method)) {
                if (favorite == null) {
                    favorite = record("ItemId", itemId, "UserId", me);
                    favorites.add(favorite);
                }
                return Response.ok(favorite(favorite, false));
            }
            if ("DELETE".equals(r.method)) {
                if (favorite == null) {
                    return Response.error(404, "This item is not on your agenda.", 404);
                }
                favorites.remove(favorite);
                return Response.ok(favorite(favorite, true));
            }
        }
        if ("leads".equals(what)) {
            List<JsonObject> leads = event.collection("Leads");
            if ("POST".equals(r.method)) {
                if (!bool(item, "CanRequestInformation")) {
                    return Response.error(400, "This exhibitor takes no information requests.", 400);
                }
                if (find(leads, "ItemId", itemId, "UserId", me) == null) {
                    JsonObject lead = record("ItemId", itemId, "UserId", me);
                    lead.add("User", meUser);
                    lead.addProperty("Notes", string(r.json(), "Note"));
                    lead.addProperty("Created", format(new Date()));
                    lead.addProperty("Source", 1);
                    leads.add(lead);
                }
            } else if ("DELETE".equals(r.method)) {
                JsonObject lead;
                while ((lead = find(leads, "ItemId", itemId, "UserId", me)) != null) {
                    leads.remove(lead);
                }
            }
            JsonArray mine = new JsonArray();
            for (JsonObject lead : leads) {
                if (itemId.equals(string(lead, "ItemId")) && me.equals(string(lead, "UserId"))) {
                    mine.add(lead);
                }
            }
            return Response.ok(mine);
        }
        if ("polls".equals(what) && "GET".equals(r.method)) {
            JsonArray polls = new JsonArray();
            for (JsonObject poll : event.dumpList("Polls")) {
                if (itemId.equals(string(poll, "ItemId"))) {
                    polls.add(poll(event, poll));
                }
            }
            return Response.ok(polls);
        }
        if ("boothstaff".equals(what) && "GET".equals(r.method)) {
            List<JsonObject> staff = new ArrayList<>();
            for (JsonObject user : event.users) {
                if (isStaff(item, user.get("Id").getAsString())) {
                    staff.add(user);
                }
            }
            return Response.ok(users(event, staff, me));
        }
        if ("attendance".equals(what)) {
            List<JsonObject> scans = event.collection("Scans");
            if ("POST".equals(r.method)) {
                JsonObject body = r.json();
                JsonObject scan = new JsonObject();
                scan.addProperty("Id", String.valueOf(nextId()));
                scan.addProperty("ScanId", scan.get("Id").getAsString());
                scan.addProperty("SessionId", itemId);
                scan.addProperty("ScannerId", me);
                scan.addProperty("Identifier", string(body, "Identifier"));
                scan.addProperty("ScannedData", string(body, "ScannedData"));
                scan.addProperty("Created", format(new Date()));
                JsonObject scanned = event.user(string(body, "Identifier"));
                if (scanned == null) {
                    scanned = findScannedUser(event, string(body, "ScannedData"));
                }
                if (scanned != null) {
                    scan.add("ScannedUser", scanned);
                }
                scans.add(scan);
                return Response.ok(scan);
            }
            JsonArray sessionScans = new JsonArray();
            for (JsonObject scan : scans) {
                if (itemId.equals(string(scan, "SessionId"))) {
                    sessionScans.add(scan);
                }
            }
            return Response.ok(sessionScans);
        }
        if ("meetingrequests".equals(what) && "POST".equals(r.method)) {
            String invitee = null;
            for (JsonObject user : event.users) {
                if (invitee == null && isStaff(item, user.get("Id").getAsString())) {
                    invitee = user.get("Id").getAsString();
                }
            }
            if (invitee == null) {
                return Response.error(400, "This exhibitor has no staff to meet.", 400);
            }
            Date start = nextFreeSlot(event, me, invitee, 30);
            if (start == null) {
                return Response.error(400, "No free time is left.", 400);
            }
            createMeeting(event, me, invitee, start, 30, string(item, "Location"), string(r.json(), "Message"), itemId);
            return Response.ok((JsonElement) null);
        }
        if ("activitygroups".equals(what) && "GET".equals(r.method)) {
            List<JsonObject> groups = new ArrayList<>();
            for (JsonObject group : event.collection("ActivityGroups")) {
                for (JsonElement activity : group.getAsJsonArray("Activities")) {
                    JsonObject target = activity.getAsJsonObject().getAsJsonObject("Target");
                    if (target != null && itemId.equals(string(target, "Id")) && !groups.contains(group)) {
                        groups.add(group);
                    }
                }
            }
            JsonObject envelope = new JsonObject();
            envelope.add("Value", page(groups, r));
            JsonObject supplement = new JsonObject();
            JsonArray showups = new JsonArray();
            for (JsonObject showup : event.collection("Showups")) {
                if (itemId.equals(string(showup, "ItemId"))) {
                    showups.add(showup(event, showup));
                }
            }
            supplement.add("Showups", showups);
            envelope.add("Supplement", supplement);
            return Response.json(200, envelope);
        }
        return null;
    }

    // ---- polls

    private Response polls(Request r, String path, Event event, String me) {
        String[] p;
        if ((p = match("polls/*", path)) != null && "GET".equals(r.method)) {
            JsonObject poll = findById(event.dumpList("Polls"), p[0]);
            if (poll == null) {
                return Response.error(404, "This poll does not exist.", 404);
            }
            Response response = Response.ok(poll(event, poll));
            response.headers.put("X-DDAPI-Backoff", String.valueOf(POLL_BACKOFF_SECONDS));
            return response;
        }
        if ((p = match("polls/*/responses", path)) != null && "POST".equals(r.method)) {
            JsonObject poll = findById(event.dumpList("Polls"), p[0]);
            String optionId = string(r.json(), "OptionId");
            if (poll == null || findById(list(poll.getAsJsonArray("Options")), optionId) == null) {
                return Response.error(400, "This poll has no such answer.", 400);
            }
            List<JsonObject> answers = event.collection("PollAnswers");
            JsonObject answer = find(answers, "PollId", p[0], "UserId", me);
            if (answer == null) {
                answer = record("PollId", p[0], "UserId", me);
                answers.add(answer);
            }
            answer.addProperty("OptionId", optionId);
            touch(answer);
            JsonObject value = new JsonObject();
            value.addProperty("PollId", p[0]);
            value.addProperty("OptionId", optionId);
            return Response.ok(value);
        }
        if ((p = match("surveys/*/responses", path)) != null && "POST".equals(r.method)) {
            JsonObject survey = findById(event.dumpList("Surveys"), p[0]);
            JsonObject body = r.json();
            String itemId = string(body, "ItemId") == null ? "" : string(body, "ItemId");
            List<JsonObject> questions = list(survey == null ? null : survey.getAsJsonArray("Questions"));
            for (JsonElement response : body.getAsJsonArray("Responses")) {
                if (findById(questions, string(response.getAsJsonObject(), "QuestionId")) == null) {
                    return Response.error(400, "This survey has no such question.", 400);
                }
            }
            // Each answer is kept per person, question and item; a question answered again replaces it.
            List<JsonObject> answers = event.collection("SurveyAnswers");
            JsonArray stored = new JsonArray();
            for (JsonElement response : body.getAsJsonArray("Responses")) {
                String questionId = string(response.getAsJsonObject(), "QuestionId");
                JsonObject answer = null;
                for (JsonObject earlier : answers) {
                    if (questionId.equals(string(earlier, "QuestionId")) && me.equals(string(earlier, "UserId"))
                            && itemId.equals(string(earlier, "ItemId") == null ? "" : string(earlier, "ItemId"))) {
                        answer = earlier;
                    }
                }
                if (answer == null) {
                    answer = record("QuestionId", questionId, "UserId", me);
                    answers.add(answer);
                }
                answer.addProperty("SurveyId", p[0]);
                answer.addProperty("ItemId", itemId.isEmpty() ? null : itemId);
                answer.add("Responses", response.getAsJsonObject().get("Responses"));
                touch(answer);
                stored.add(answer);
            }
            return Response.ok(stored);
        }
        return null;
    }

    private JsonObject poll(Event event, JsonObject poll) {
        JsonObject copy = poll.deepCopy();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonElement option : poll.getAsJsonArray("Options")) {
            counts.put(string(option.getAsJsonObject(), "Id"), 0);
        }
        int total = 0;
        for (JsonObject answer : event.collection("PollAnswers")) {
            String option = string(answer, "OptionId");
            if (poll.get("Id").getAsString().equals(string(answer, "PollId")) && counts.containsKey(option)) {
                counts.put(option, counts.get(option) + 1);
                total++;
            }
        }
        JsonObject responses = new JsonObject();
        responses.addProperty("Count", total);
        JsonArray options = new JsonArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            JsonObject option = new JsonObject();
            option.addProperty("Id", count.getKey());
            option.addProperty("Count", count.getValue());
            options.add(option);
        }
        responses.add("Options", options);
        copy.add("Responses", responses);
        return copy;
    }

    // ---- meetings

    private Response meetings(Request r, String path, Event event, String me) {
        String[] p;
        List<JsonObject> meetings = event.collection("Meetings");
        if (is(r, "GET", "meetings", path)) {
            JsonArray mine = new JsonArray();
            for (JsonObject meeting : meetings) {
                if (isInMeeting(meeting, me)) {
                    mine.add(meeting);
                }
            }
            return Response.ok(mine);
        }
        if (is(r, "POST", "meetings", path)) {
            JsonObject body = r.json();
            String invitee = string(body, "RequesteeId");
            if (event.user(invitee) == null) {
                return Response.error(400, "Pick someone to meet.", 400);
            }
            Date start = parseDate(string(body, "Time") != null ? string(body, "Time") : string(body, "Day"));
            int minutes = integer(body, "Minutes") > 0 ? integer(body, "Minutes") : 30;
            if (start == null || !isFree(event, me, start, minutes) || !isFree(event, invitee, start, minutes)) {
                return Response.error(409, "This time is no longer free.", 409);
            }
            return Response.ok(createMeeting(event, me, invitee, start, minutes, string(body, "Location"),
                    string(body, "Reason"), string(body, "ExhibitorItemId")));
        }
        if ((p = match("meetings/*", path)) != null && "GET".equals(r.method)) {
            JsonObject meeting = find(meetings, "MeetingID", p[0]);
            return meeting == null || !isInMeeting(meeting, me) ? Response.error(404, "This meeting does not exist.", 404) : Response.ok(meeting);
        }
        if ((p = match("meetings/*/*", path)) != null && "POST".equals(r.method)) {
            JsonObject meeting = find(meetings, "MeetingID", p[0]);
            if (meeting == null || !isInMeeting(meeting, me)) {
                return Response.error(404, "This meeting does not exist.", 404);
            }
            JsonObject body = r.json();
            if (path.endsWith("/cancel")) {
                meeting.addProperty("StatusID", 1);
                meeting.addProperty("CancelReason", string(body, "Reason"));
                for (JsonElement member : meeting.getAsJsonArray("Members")) {
                    member.getAsJsonObject().addProperty("InviteStatusID", 3);
                }
                return Response.ok(true);
            }
            if (path.endsWith("/respond")) {
                for (JsonElement member : meeting.getAsJsonArray("Members")) {
                    if (me.equals(String.valueOf(integer(member.getAsJsonObject(), "MemberID")))) {
                        member.getAsJsonObject().addProperty("InviteStatusID", bool(body, "Accept") ? 1 : 2);
                        return Response.ok(true);
                    }
                }
                return Response.error(403, "You are not invited to this meeting.", 403);
            }
        }
        return null;
    }

    // ---- exhibitors' offers

    private Response offers(Request r, String path, Event event, String me) {
        String[] p;
        if (is(r, "GET", "targetedoffers", path)) {
            JsonArray offers = new JsonArray();
            for (JsonObject offer : event.collection("TargetedOffers")) {
                JsonObject copy = offer.deepCopy();
                copy.addProperty("Redeemed", find(event.collection("Redemptions"), "OfferID", string(offer, "OfferID"), "UserId", me) != null);
                offers.add(copy);
            }
            return Response.ok(offers);
        }
        if ((p = match("targetedoffers/*/redemptions", path)) != null && "POST".equals(r.method)) {
            JsonObject offer = find(event.collection("TargetedOffers"), "OfferID", p[0]);
            if (offer == null) {
                return Response.error(404, "This offer does not exist.", 404);
            }
            if (find(event.collection("Redemptions"), "OfferID", p[0], "UserId", me) == null) {
                event.collection("Redemptions").add(record("OfferID", p[0], "UserId", me));
            }
            return Response.ok(true);
        }
        return null;
    }

    private JsonObject createMeeting(Event event, String requester, String invitee, Date start, int minutes,
                                     String location, String description, String exhibitorItemId) {
        JsonObject from = event.user(requester);
        JsonObject to = event.user(invitee);
        JsonObject meeting = new JsonObject();
        meeting.addProperty("Id", String.valueOf(nextId()));
        meeting.addProperty("MeetingID", meeting.get("Id").getAsString());
        meeting.addProperty("ApplicationID", event.id);
        meeting.addProperty("RequesterID", Integer.parseInt(requester));
        meeting.add("RequesterFirstName", from.get("FirstName"));
        meeting.add("RequesterLastName", from.get("LastName"));
        meeting.add("RequesterImageURL", from.get("ImageUrl"));
        meeting.add("RequesterTitle", from.get("Title"));
        meeting.add("RequesterCompany", from.get("Company"));
        JsonObject exhibitorItem = exhibitorItemId != null ? event.item(exhibitorItemId) : null;
        meeting.addProperty("Title", exhibitorItem != null ? "Meeting at " + string(exhibitorItem, "Name")
                : "Meeting of " + string(from, "FirstName") + " and " + string(to, "FirstName"));
        meeting.addProperty("Location", location);
        meeting.addProperty("Description", description);
        meeting.addProperty("StatusID", 0);
        if (exhibitorItemId != null) {
            meeting.addProperty("ExhibitorItemID", Integer.parseInt(exhibitorItemId));
        }
        JsonObject time = new JsonObject();
        time.addProperty("StartTime", format(start));
        time.addProperty("EndTime", format(new Date(start.getTime() + minutes * 60000L)));
        meeting.add("Time", time);
        JsonObject member = new JsonObject();
        member.addProperty("MemberID", Integer.parseInt(invitee));
        member.addProperty("InviteStatusID", 0);
        member.add("FirstName", to.get("FirstName"));
        member.add("LastName", to.get("LastName"));
        member.add("ImageURL", to.get("ImageUrl"));
        member.add("Title", to.get("Title"));
        member.add("Company", to.get("Company"));
        JsonArray members = new JsonArray();
        members.add(member);
        meeting.add("Members", members);
        touch(meeting);
        event.collection("Meetings").add(meeting);
        return meeting;
    }

    private static boolean isInMeeting(JsonObject meeting, String userId) {
        if (userId.equals(String.valueOf(integer(meeting, "RequesterID")))) {
            return true;
        }
        for (JsonElement member : meeting.getAsJsonArray("Members")) {
            if (userId.equals(String.valueOf(integer(member.getAsJsonObject(), "MemberID")))) {
                return true;
            }
        }
        return false;
    }

    private boolean isFree(Event event, String userId, Date start, int minutes) {
        long from = start.getTime();
        long to = from + minutes * 60000L;
        for (JsonObject meeting : event.collection("Meetings")) {
            if (integer(meeting, "StatusID") == 1 || !isInMeeting(meeting, userId)) {
                continue;
            }
            JsonObject time = meeting.getAsJsonObject("Time");
            Date meetingStart = parseDate(string(time, "StartTime"));
            Date meetingEnd = parseDate(string(time, "EndTime"));
            if (meetingStart != null && meetingEnd != null && from < meetingEnd.getTime() && meetingStart.getTime() < to) {
                return false;
            }
        }
        return true;
    }

    /**
     * Start times, every slot of the given length from 9:00 to 17:00 (UTC) on each day of the
     * event, at which both users are free.
     */
    private JsonArray availability(Event event, String me, String other, int minutes) {
        JsonArray free = new JsonArray();
        for (Date slot : slots(event, minutes)) {
            if (isFree(event, me, slot, minutes) && isFree(event, other, slot, minutes)) {
                free.add(format(slot));
            }
        }
        return free;
    }

    private Date nextFreeSlot(Event event, String me, String other, int minutes) {
        for (Date slot : slots(event, minutes)) {
            if (isFree(event, me, slot, minutes) && isFree(event, other, slot, minutes)) {
                return slot;
            }
        }
        return null;
    }

    private List<Date> slots(Event event, int minutes) {
        List<Date> slots = new ArrayList<>();
        Date start = parseDate(string(event.admin, "StartDate"));
        Date end = parseDate(string(event.admin, "EndDate"));
        if (start == null || end == null || minutes <= 0) {
            return slots;
        }
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTime(start);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (!day.getTime().after(end)) {
            long from = day.getTimeInMillis() + 9 * 3600000L;
            long to = day.getTimeInMillis() + 17 * 3600000L;
            for (long slot = from; slot + minutes * 60000L <= to; slot += minutes * 60000L) {
                slots.add(new Date(slot));
            }
            day.add(Calendar.DATE, 1);
        }
        return slots;
    }

    // ---- activity feed

    private Response activities(Request r, String path, Event event, String me, JsonObject meUser) {
        String[] p;
        List<JsonObject> groups = event.collection("ActivityGroups");
        if (is(r, "GET", "activitygroups", path)) {
            String hashtag = r.query.get("hashtag");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject group : groups) {
                if (hashtag == null || text(group).toLowerCase(Locale.US).contains("#" + hashtag.toLowerCase(Locale.US))) {
                    found.add(group);
                }
            }
            return Response.ok(page(found, r));
        }
        if ((p = match("users/*/activitygroups", path)) != null && "GET".equals(r.method)) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject group : groups) {
                for (JsonElement activity : group.getAsJsonArray("Activities")) {
                    JsonObject source = activity.getAsJsonObject().getAsJsonObject("Source");
                    if (source != null && p[0].equals(string(source, "Id")) && !found.contains(group)) {
                        found.add(group);
                    }
                }
            }
            return Response.ok(page(found, r));
        }
        if (is(r, "GET", "images/activities", path)) {
            return Response.ok(photoFeed(groups, r));
        }
        if (is(r, "POST", "activities", path)) {
            JsonObject post = r.json();
            JsonObject activity = new JsonObject();
            // A check-in's activity id is its id with the app's prefix (ActivityFeedItem.createActivityIdFromCheckinId).
            activity.addProperty("MappingId", String.valueOf(nextId()));
            activity.addProperty("Id", "CHK-" + string(activity, "MappingId"));
            activity.add("Notes", post.get("Notes"));
            activity.add("MetadataTags", post.get("MetadataTags"));
            JsonObject item = event.item(string(post, "ItemId"));
            if (item != null) {
                JsonObject target = new JsonObject();
                target.add("Id", item.get("Id"));
                target.add("Name", item.get("Name"));
                target.add("ImageUrl", item.get("ImageUrl"));
                activity.add("Target", target);
            }
            activity.add("Source", meUser);
            activity.addProperty("Type", "ITEM_CHECKEDIN");
            activity.addProperty("Verb", item != null ? "checked in at" : "posted");
            activity.addProperty("Created", format(new Date()));
            activity.add("Comments", new JsonArray());
            activity.add("Likes", new JsonArray());
            activity.add("Images", new JsonArray());
            JsonObject group = new JsonObject();
            group.addProperty("ActivityGroupId", "g" + string(activity, "MappingId"));
            activity.add("ActivityGroupId", group.get("ActivityGroupId"));
            group.addProperty("Type", "SOURCE");
            group.addProperty("NumberActivityGrouped", 1);
            group.add("Activities", array(activity));
            touch(group);
            groups.add(group);
            return Response.ok(array(activity));
        }
        if ((p = match("activities/*", path)) == null && (p = match("activities/*/*", path)) == null
                && (p = match("activities/*/comments/*", path)) == null) {
            return null;
        }
        JsonObject group = null;
        JsonObject activity = null;
        for (JsonObject candidate : groups) {
            for (JsonElement element : candidate.getAsJsonArray("Activities")) {
                if (p[0].equals(string(element.getAsJsonObject(), "Id"))) {
                    group = candidate;
                    activity = element.getAsJsonObject();
                }
            }
        }
        if (activity == null) {
            return Response.error(404, "This post does not exist.", 404);
        }
        String[] parts = path.split("/");
        String what = parts.length > 2 ? parts[2] : "";
        if ("".equals(what) && "GET".equals(r.method)) {
            return Response.ok(group);
        }
        if ("".equals(what) && "DELETE".equals(r.method)) {
            if (!me.equals(string(activity.getAsJsonObject("Source"), "Id"))) {
                return Response.error(403, "You can only delete your own posts.", 403);
            }
            group.getAsJsonArray("Activities").remove(activity);
            if (group.getAsJsonArray("Activities").size() == 0) {
                groups.remove(group);
            }
            activity.addProperty("IsDisabled", true);
            return Response.ok(array(activity));
        }
        touch(group);
        if ("likes".equals(what)) {
            JsonArray likes = activity.getAsJsonArray("Likes");
            JsonObject like = null;
            for (JsonElement element : likes) {
                if (me.equals(string(element.getAsJsonObject().getAsJsonObject("User"), "Id"))) {
                    like = element.getAsJsonObject();
                }
            }
            if ("POST".equals(r.method)) {
                if (like == null) {
                    like = new JsonObject();
                    like.addProperty("Id", String.valueOf(nextId()));
                    like.add("CheckInId", activity.get("MappingId"));
                    like.add("User", meUser);
                    touch(like);
                    likes.add(like);
                }
                return Response.ok(array(like));
            }
            if (like != null) {
                likes.remove(like);
            }
            return Response.ok(new JsonArray());
        }
        if ("comments".equals(what)) {
            JsonArray comments = activity.getAsJsonArray("Comments");
            if ("POST".equals(r.method)) {
                JsonObject comment = new JsonObject();
                comment.addProperty("Id", String.valueOf(nextId()));
                comment.add("User", meUser);
                comment.addProperty("Comment", string(r.json(), "Comment"));
                comment.addProperty("Created", format(new Date()));
                comments.add(comment);
                return Response.ok(array(comment));
            }
            for (JsonElement element : comments) {
                JsonObject comment = element.getAsJsonObject();
                if (parts.length > 3 && parts[3].equals(string(comment, "Id"))) {
                    if (!me.equals(string(comment.getAsJsonObject("User"), "Id"))) {
                        return Response.error(403, "You can only delete your own comments.", 403);
                    }
                    comments.remove(comment);
                    return Response.ok(new JsonArray());
                }
            }
            return Response.error(404, "This comment does not exist.", 404);
        }
        if ("flag".equals(what) && "POST".equals(r.method)) {
            event.collection("Flags").add(record("ActivityId", p[0], "UserId", me));
            return Response.ok(true);
        }
        if ("images".equals(what) && "POST".equals(r.method)) {
            JsonObject image = storeImage(r.body);
            activity.getAsJsonArray("Images").add(image);
            return Response.ok(array(image));
        }
        return null;
    }

    /**
     * Newest groups first; "modifiedBefore" and "count" page them.
     */
    private static JsonArray page(List<JsonObject> groups, Request r) {
        List<JsonObject> sorted = new ArrayList<>(groups);
        Collections.sort(sorted, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return String.valueOf(string(b, "Updated")).compareTo(String.valueOf(string(a, "Updated")));
            }
        });
        Date before = parseDate(r.query.get("modifiedBefore"));
        int count = r.query.containsKey("count") ? Integer.parseInt(r.query.get("count")) : 20;
        JsonArray page = new JsonArray();
        for (JsonObject group : sorted) {
            Date updated = parseDate(string(group, "Updated"));
            if (page.size() < count && (before == null || (updated != null && updated.before(before)))) {
                page.add(group);
            }
        }
        return page;
    }

    private static JsonArray photoFeed(List<JsonObject> groups, Request r) {
        List<JsonObject> photos = new ArrayList<>();
        for (JsonObject group : groups) {
            for (JsonElement element : group.getAsJsonArray("Activities")) {
                JsonObject activity = element.getAsJsonObject();
                JsonArray images = activity.getAsJsonArray("Images");
                for (int i = 0; images != null && i < images.size(); i++) {
                    JsonObject photo = new JsonObject();
                    photo.add("Id", images.get(i).getAsJsonObject().get("Id"));
                    photo.add("ActivityId", activity.get("Id"));
                    photo.add("Created", activity.get("Created"));
                    photo.addProperty("NumberOfComments", size(activity.getAsJsonArray("Comments")));
                    photo.addProperty("NumberOfLikes", size(activity.getAsJsonArray("Likes")));
                    photo.add("Image", images.get(i).getAsJsonObject().get("Url"));
                    photos.add(photo);
                }
            }
        }
        Collections.sort(photos, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return String.valueOf(string(b, "Created")).compareTo(String.valueOf(string(a, "Created")));
            }
        });
        int count = r.query.containsKey("count") ? Integer.parseInt(r.query.get("count")) : 50;
        // Pages count from 1, as the photo feed asks for them.
        int page = r.query.containsKey("page") ? Integer.parseInt(r.query.get("page")) : 1;
        JsonArray result = new JsonArray();
        for (int i = Math.max(0, (page - 1) * count); i < photos.size() && i < page * count; i++) {
            result.add(photos.get(i));
        }
        return result;
    }

    private static JsonArray hashtags(Event event, String prefix) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject group : event.collection("ActivityGroups")) {
            Matcher matcher = HASHTAG.matcher(text(group));
            while (matcher.find()) {
                String tag = matcher.group(1);
                if (prefix == null || tag.toLowerCase(Locale.US).startsWith(prefix.replace("#", "").toLowerCase(Locale.US))) {
                    counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
                }
            }
        }
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            JsonObject tag = new JsonObject();
            tag.addProperty("Id", count.getKey());
            tag.addProperty("Name", count.getKey());
            tag.addProperty("Count", count.getValue());
            tags.add(tag);
        }
        return tags;
    }

    /**
     * The words of a group's posts and comments.
     */
    private static String text(JsonObject group) {
        StringBuilder text = new StringBuilder();
        for (JsonElement element : group.getAsJsonArray("Activities")) {
            JsonObject activity = element.getAsJsonObject();
            text.append(' ').append(string(activity, "Notes"));
            JsonArray comments = activity.getAsJsonArray("Comments");
            for (int i = 0; comments != null && i < comments.size(); i++) {
                text.append(' ').append(string(comments.get(i).getAsJsonObject(), "Comment"));
            }
        }
        return text.toString();
    }

    // ---- exhibitor API

    private Response exhibitor(Request r, String path, Account account, Event event, String me) {
        String[] p;
        if (is(r, "GET", "datadump", path)) {
            Date since = since(r.query.get("modifiedsince"));
            JsonArray mappings = new JsonArray();
            Set<String> seen = new HashSet<>();
            for (String collection : new String[]{"Collateral", "Products", "TargetedOffers"}) {
                for (JsonObject record : event.collection(collection)) {
                    String itemId = string(record, "ItemId") != null ? string(record, "ItemId") : string(record, "ExhibitorItemID");
                    String portalId = string(record, "ExhibitorID");
                    if (itemId != null && portalId != null && seen.add(itemId)) {
                        JsonObject mapping = new JsonObject();
                        mapping.addProperty("Id", itemId + "-" + portalId);
                        mapping.addProperty("ItemId", itemId);
                        mapping.addProperty("ExhibitorPortalId", portalId);
                        mapping.add("Updated", event.admin.get("Updated"));
                        if (since == null || isAfter(mapping, since)) {
                            mappings.add(mapping);
                        }
                    }
                }
            }
            JsonObject dump = new JsonObject();
            dump.add("ExhibitorPortalMappings", mappings);
            return Response.ok(dump);
        }
        if ((p = match("exhibitors/*/collateral", path)) != null && "GET".equals(r.method)) {
            return Response.ok(exhibitorRecords(event.collection("Collateral"), p[0]));
        }
        if ((p = match("exhibitors/*/products", path)) != null && "GET".equals(r.method)) {
            return Response.ok(exhibitorRecords(event.collection("Products"), p[0]));
        }
        if ((p = match("exhibitors/*/collateral/email", path)) != null && "POST".equals(r.method)) {
            JsonArray collateral = exhibitorRecords(event.collection("Collateral"), p[0]);
            if (collateral.size() == 0) {
                return Response.error(404, "This exhibitor has no collateral.", 404);
            }
            for (JsonElement element : collateral) {
                mail(account.email, string(element.getAsJsonObject(), "Name"), string(element.getAsJsonObject(), "DataURL"));
            }
            return Response.ok((JsonElement) null);
        }
        if ((p = match("exhibitors/*/collateral/*/email", path)) != null && "POST".equals(r.method)) {
            JsonObject collateral = find(event.collection("Collateral"), "CollateralID", p[1]);
            if (collateral == null) {
                return Response.error(404, "This collateral does not exist.", 404);
            }
            mail(account.email, string(collateral, "Name"), string(collateral, "DataURL"));
            return Response.ok((JsonElement) null);
        }
        return Response.error(404, "No such address: " + path, 404);
    }

    /**
     * Records of an exhibitor, named by its item id or its exhibitor id.
     */
    private static JsonArray exhibitorRecords(List<JsonObject> records, String id) {
        JsonArray found = new JsonArray();
        for (JsonObject record : records) {
            if (id.equals(string(record, "ItemId")) || id.equals(string(record, "ExhibitorID"))) {
                found.add(record);
            }
        }
        return found;
    }

    // ---- chat API and its web socket

    private Response chat(Request r, String path, Event event, String me) {
        String[] p;
        List<JsonObject> rooms = event.collection("Rooms");
        if (is(r, "GET", "rooms", path)) {
            JsonArray visible = new JsonArray();
            for (JsonObject room : rooms) {
                if ("TOPIC".equals(string(room, "Type")) || contains(room.getAsJsonArray("Members"), me)) {
                    visible.add(roomFor(event, room, me));
                }
            }
            return Response.ok(visible);
        }
        if (is(r, "POST", "rooms", path)) {
            JsonObject body = r.json();
            JsonArray members = body.has("Users") ? body.getAsJsonArray("Users") : new JsonArray();
            if (!contains(members, me)) {
                members.add(Integer.parseInt(me));
            }
            for (JsonObject room : rooms) {
                if (string(body, "Type") != null && string(body, "Type").equals(string(room, "Type"))
                        && sameMembers(room.getAsJsonArray("Members"), members)) {
                    return Response.ok(idOf(room));
                }
            }
            JsonObject room = new JsonObject();
            room.addProperty("Id", String.valueOf(nextId()));
            room.add("Type", body.get("Type"));
            room.addProperty("Created", format(new Date()));
            room.add("Members", members);
            touch(room);
            rooms.add(room);
            return Response.ok(idOf(room));
        }
        if ((p = match("sessions/*/room", path)) != null && "GET".equals(r.method)) {
            JsonObject item = event.item(p[0]);
            if (item == null) {
                return Response.error(404, "This session does not exist.", 404);
            }
            JsonObject room = find(rooms, "ItemId", p[0]);
            if (room == null) {
                room = new JsonObject();
                room.addProperty("Id", String.valueOf(nextId()));
                room.addProperty("Type", "SESSION");
                room.add("Title", item.get("Name"));
                room.addProperty("ItemId", p[0]);
                room.addProperty("Created", format(new Date()));
                room.add("Members", new JsonArray());
                touch(room);
                rooms.add(room);
            }
            return Response.ok(roomFor(event, room, me));
        }
        if ((p = match("rooms/*/messages", path)) != null) {
            JsonObject room = findById(rooms, p[0]);
            if (room == null) {
                return Response.error(404, "This room does not exist.", 404);
            }
            List<JsonObject> messages = event.collection("Messages");
            if ("GET".equals(r.method)) {
                int begin = r.query.containsKey("begin") ? Integer.parseInt(r.query.get("begin")) : 0;
                JsonArray found = new JsonArray();
                for (JsonObject message : messages) {
                    if (p[0].equals(String.valueOf(integer(message, "Room_id"))) && integer(message, "Index") >= begin) {
                        found.add(message);
                    }
                }
                return Response.ok(found);
            }
            JsonObject index = new JsonObject();
            if (bool(room, "IsDisabled")) {
                index.addProperty("Index", -1);
                return Response.ok(index);
            }
            if (!"TOPIC".equals(string(room, "Type")) && !contains(room.getAsJsonArray("Members"), me)) {
                return Response.error(403, "Join the room first.", 403);
            }
            JsonObject body = r.json();
            JsonObject sent = body.has("Data") ? body.getAsJsonObject("Data") : new JsonObject();
            JsonObject message = addMessage(messages, room, me, body.get("Type"), sent.has("body") ? sent.get("body") : sent.get("Body"));
            index.add("Index", message.get("Index"));
            return Response.ok(index);
        }
        if ((p = match("rooms/*/members", path)) != null) {
            JsonObject room = findById(rooms, p[0]);
            if (room == null) {
                return Response.error(404, "This room does not exist.", 404);
            }
            JsonArray members = room.getAsJsonArray("Members");
            if ("POST".equals(r.method) && !contains(members, me)) {
                members.add(Integer.parseInt(me));
            } else if ("DELETE".equals(r.method)) {
                for (int i = members.size() - 1; i >= 0; i--) {
                    if (me.equals(members.get(i).getAsString())) {
                        members.remove(i);
                    }
                }
            }
            touch(room);
            return Response.ok((JsonElement) null);
        }
        List<JsonObject> blocked = event.collection("Blocked");
        if (is(r, "GET", "blockedusers", path)) {
            JsonArray mine = new JsonArray();
            for (JsonObject block : blocked) {
                if (me.equals(string(block, "BlockerId"))) {
                    mine.add(block);
                }
            }
            return Response.ok(mine);
        }
        if ((p = match("blockedusers/*", path)) != null) {
            JsonObject block = find(blocked, "BlockerId", me, "UserId", p[0]);
            if ("POST".equals(r.method) && block == null) {
                block = record("BlockerId", me, "UserId", p[0]);
                block.addProperty("BlockingTime", format(new Date()));
                blocked.add(block);
            } else if ("DELETE".equals(r.method) && block != null) {
                blocked.remove(block);
            }
            return Response.ok((JsonElement) null);
        }
        return Response.error(404, "No such address: " + path, 404);
    }

    /**
     * Another attendee writes in a room: the message is kept and pushed to the room's sockets.
     */
    public synchronized void sendMessage(String eventId, String roomId, String userId, String body) {
        Event event = mEvents.get(eventId);
        addMessage(event.collection("Messages"), findById(event.collection("Rooms"), roomId), userId, new JsonPrimitive("TEXT"), new JsonPrimitive(body));
    }

    private JsonObject addMessage(List<JsonObject> messages, JsonObject room, String userId, JsonElement type, JsonElement body) {
        JsonObject message = new JsonObject();
        message.addProperty("Index", integer(room, "Count") + 1);
        message.addProperty("Room_id", Integer.parseInt(string(room, "Id")));
        message.addProperty("UserId", Integer.parseInt(userId));
        message.add("Type", type);
        JsonObject data = new JsonObject();
        data.add("Body", body);
        message.add("Data", data);
        message.addProperty("Created", format(new Date()));
        messages.add(message);
        room.addProperty("Count", integer(message, "Index"));
        room.add("LastMessage", message);
        touch(room);
        broadcast(integer(message, "Room_id"), message);
        return message;
    }

    private JsonObject roomFor(Event event, JsonObject room, String me) {
        JsonObject copy = room.deepCopy();
        JsonArray members = room.getAsJsonArray("Members");
        copy.addProperty("IsMember", contains(members, me));
        copy.addProperty("MemberCount", size(members));
        JsonArray sample = new JsonArray();
        for (int i = 0; members != null && i < members.size() && i < 5; i++) {
            sample.add(members.get(i));
        }
        copy.add("SampleMembers", sample);
        copy.addProperty("Count", integer(room, "Count"));
        if (!copy.has("Title") || copy.get("Title").isJsonNull()) {
            StringBuilder title = new StringBuilder();
            for (int i = 0; members != null && i < members.size(); i++) {
                JsonObject member = event.user(members.get(i).getAsString());
                if (member != null && !me.equals(members.get(i).getAsString())) {
                    title.append(title.length() > 0 ? ", " : "").append(string(member, "FirstName"));
                }
            }
            copy.addProperty("Title", title.toString());
        }
        return copy;
    }

    private static JsonObject idOf(JsonObject room) {
        JsonObject id = new JsonObject();
        id.add("Id", room.get("Id"));
        return id;
    }

    /**
     * Whether the upgrade carries the token of an account.
     */
    synchronized boolean authenticateSocket(Request r) {
        String email = authenticate(r);
        return email != null && !email.isEmpty();
    }

    synchronized void socketOpened(StandInServer.SocketSession session) {
        mSocketRooms.put(session, new HashSet<Integer>());
    }

    /**
     * A subscription: {"Type": "CHAT", "Args": room id}.
     */
    synchronized void socketMessage(StandInServer.SocketSession session, String text) {
        JsonObject subscription = new JsonParser().parse(text).getAsJsonObject();
        if ("CHAT".equals(string(subscription, "Type")) && mSocketRooms.containsKey(session)) {
            mSocketRooms.get(session).add(integer(subscription, "Args"));
        }
    }

    synchronized void socketClosed(StandInServer.SocketSession session) {
        mSocketRooms.remove(session);
    }

    private void broadcast(int roomId, JsonObject message) {
        JsonObject envelope = new JsonObject();
        envelope.add("Value", message);
        String text = GSON.toJson(envelope);
        for (Map.Entry<StandInServer.SocketSession, Set<Integer>> socket : mSocketRooms.entrySet()) {
            if (socket.getValue().contains(roomId)) {
                socket.getKey().sendText(text);
            }
        }
    }

    // ---- recommendation API

    private Response recommendation(Request r, String path, final Event event, String me) {
        String[] p;
        if (is(r, "GET", "sessions", path)) {
            Set<String> mine = new HashSet<>();
            final Map<String, Integer> popularity = new HashMap<>();
            for (JsonObject favorite : event.collection("Favorites")) {
                String itemId = string(favorite, "ItemId");
                popularity.put(itemId, popularity.containsKey(itemId) ? popularity.get(itemId) + 1 : 1);
                if (me.equals(string(favorite, "UserId"))) {
                    mine.add(itemId);
                }
            }
            List<JsonObject> sessions = new ArrayList<>();
            for (JsonObject item : event.dumpList("Items")) {
                if (!isBlank(string(item, "StartDate")) && !mine.contains(string(item, "Id"))) {
                    sessions.add(item);
                }
            }
            Collections.sort(sessions, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    int byPopularity = count(popularity, string(b, "Id")) - count(popularity, string(a, "Id"));
                    return byPopularity != 0 ? byPopularity : string(a, "StartDate").compareTo(string(b, "StartDate"));
                }
            });
            return Response.ok(recommendations(sessions, 5, POPULAR_SESSIONS));
        }
        if ((p = match("users/*/people", path)) != null && "GET".equals(r.method)) {
            final JsonObject user = event.user(p[0]);
            if (user == null) {
                return Response.error(404, "This user does not exist.", 404);
            }
            Set<String> following = new HashSet<>();
            for (JsonObject follow : event.collection("Follows")) {
                if (p[0].equals(string(follow, "FollowerId"))) {
                    following.add(string(follow, "FollowingId"));
                }
            }
            List<JsonObject> people = new ArrayList<>();
            for (JsonObject other : event.users) {
                String id = other.get("Id").getAsString();
                if (!id.equals(p[0]) && !following.contains(id) && sharedGroups(user, other) > 0) {
                    people.add(other);
                }
            }
            Collections.sort(people, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return sharedGroups(user, b) - sharedGroups(user, a);
                }
            });
            return Response.ok(recommendations(people, 10, SHARED_INTERESTS));
        }
        return Response.error(404, "No such address: " + path, 404);
    }

    private static JsonArray recommendations(List<JsonObject> ranked, int max, int algorithm) {
        JsonArray recommendations = new JsonArray();
        for (int i = 0; i < ranked.size() && i < max; i++) {
            JsonObject recommendation = new JsonObject();
            recommendation.add("Id", ranked.get(i).get("Id"));
            recommendation.addProperty("AlgorithmId", algorithm);
            recommendations.add(recommendation);
        }
        return recommendations;
    }

    // ---- dumps

    private JsonObject dataDump(Event event, Date since) {
        JsonObject dump = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : event.dump.entrySet()) {
            JsonArray changed = new JsonArray();
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                if (since == null || isAfter(element.getAsJsonObject(), since)) {
                    // A poll comes with its results so far.
                    changed.add("Polls".equals(entry.getKey()) ? poll(event, element.getAsJsonObject()) : element);
                }
            }
            dump.add(entry.getKey(), changed);
        }
        // The badges one can earn, without who earned them.
        JsonArray badges = new JsonArray();
        for (JsonObject badge : event.collection("Badges")) {
            if (since == null || isAfter(badge, since)) {
                JsonObject copy = badge.deepCopy();
                copy.remove("AwardedTo");
                badges.add(copy);
            }
        }
        dump.add("Badges", badges);
        return dump;
    }

    private JsonObject userDump(Event event, String me, Date since) {
        JsonObject dump = new JsonObject();
        JsonArray likes = new JsonArray();
        for (JsonObject group : event.collection("ActivityGroups")) {
            for (JsonElement activity : group.getAsJsonArray("Activities")) {
                JsonArray activityLikes = activity.getAsJsonObject().getAsJsonArray("Likes");
                for (int i = 0; activityLikes != null && i < activityLikes.size(); i++) {
                    JsonObject like = activityLikes.get(i).getAsJsonObject();
                    if (me.equals(string(like.getAsJsonObject("User"), "Id"))) {
                        likes.add(like);
                    }
                }
            }
        }
        dump.add("Likes", changedSince(likes, since));
        JsonArray followers = new JsonArray();
        JsonArray following = new JsonArray();
        for (JsonObject follow : event.collection("Follows")) {
            if (me.equals(string(follow, "FollowingId"))) {
                followers.add(followLink(follow, event.user(string(follow, "FollowerId")), false));
            }
            if (me.equals(string(follow, "FollowerId"))) {
                following.add(followLink(follow, event.user(string(follow, "FollowingId")), false));
            }
        }
        dump.add("Followers", changedSince(followers, since));
        dump.add("Following", changedSince(following, since));
        JsonArray ratings = new JsonArray();
        for (JsonObject rating : event.collection("Ratings")) {
            if (me.equals(string(rating, "UserId"))) {
                ratings.add(rating(event, rating));
            }
        }
        dump.add("Ratings", changedSince(ratings, since));
        JsonArray favorites = new JsonArray();
        for (JsonObject favorite : event.collection("Favorites")) {
            if (me.equals(string(favorite, "UserId"))) {
                favorites.add(favorite(favorite, false));
            }
        }
        dump.add("Favorites", changedSince(favorites, since));
        JsonArray showups = new JsonArray();
        for (JsonObject showup : event.collection("Showups")) {
            if (me.equals(string(showup, "UserId"))) {
                showups.add(showup(event, showup));
            }
        }
        dump.add("ShowUps", changedSince(showups, since));
        JsonArray pollResponses = new JsonArray();
        for (JsonObject answer : event.collection("PollAnswers")) {
            if (me.equals(string(answer, "UserId"))) {
                pollResponses.add(answer);
            }
        }
        dump.add("PollResponses", changedSince(pollResponses, since));
        JsonArray notifications = new JsonArray();
        for (JsonObject notification : event.collection("Notifications")) {
            if (!notification.has("UserId") || me.equals(string(notification, "UserId"))) {
                JsonObject copy = notification.deepCopy();
                copy.remove("ReadBy");
                copy.addProperty("IsHidden", contains(notification.getAsJsonArray("ReadBy"), me));
                notifications.add(copy);
            }
        }
        dump.add("Notifications", changedSince(notifications, since));
        JsonArray surveyAnswers = new JsonArray();
        for (JsonObject answer : event.collection("SurveyAnswers")) {
            if (me.equals(string(answer, "UserId"))) {
                surveyAnswers.add(answer);
            }
        }
        dump.add("SurveyQuestionResponses", changedSince(surveyAnswers, since));
        JsonArray groups = new JsonArray();
        JsonObject meUser = event.user(me);
        for (JsonObject group : event.dumpList("UserGroups")) {
            if (contains(meUser.getAsJsonArray("UserGroups"), string(group, "Id"))) {
                groups.add(group);
            }
        }
        dump.add("UserGroups", groups);
        return dump;
    }

    private static JsonArray changedSince(JsonArray records, Date since) {
        if (since == null) {
            return records;
        }
        JsonArray changed = new JsonArray();
        for (JsonElement record : records) {
            if (isAfter(record.getAsJsonObject(), since)) {
                changed.add(record);
            }
        }
        return changed;
    }

    // ---- the shapes the app reads

    private JsonObject userFor(Event event, JsonObject user, String me) {
        JsonObject copy = user.deepCopy();
        String id = user.get("Id").getAsString();
        copy.addProperty("IsFollowedByCurrentUser", find(event.collection("Follows"), "FollowerId", me, "FollowingId", id) != null);
        copy.addProperty("IsFollowingCurrentUser", find(event.collection("Follows"), "FollowerId", id, "FollowingId", me) != null);
        return copy;
    }

    private JsonArray users(Event event, List<JsonObject> users, String me) {
        JsonArray array = new JsonArray();
        for (JsonObject user : users) {
            array.add(userFor(event, user, me));
        }
        return array;
    }

    private static List<JsonObject> related(Event event, List<JsonObject> links, String key, String id, String otherKey) {
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject link : links) {
            if (id.equals(string(link, key)) && event.user(string(link, otherKey)) != null) {
                users.add(event.user(string(link, otherKey)));
            }
        }
        return users;
    }

    private JsonObject itemFor(Event event, JsonObject item, String me) {
        JsonObject copy = item.deepCopy();
        String id = item.get("Id").getAsString();
        copy.addProperty("HasRequestedInformation", find(event.collection("Leads"), "ItemId", id, "UserId", me) != null);
        JsonArray ratings = ratings(event, id);
        if (ratings.size() > 0) {
            double total = 0;
            for (JsonElement rating : ratings) {
                total += integer(rating.getAsJsonObject(), "Rating");
            }
            copy.addProperty("AverageRating", total / ratings.size());
        }
        return copy;
    }

    private JsonArray ratings(Event event, String itemId) {
        JsonArray ratings = new JsonArray();
        for (JsonObject rating : event.collection("Ratings")) {
            if (itemId.equals(string(rating, "ItemId"))) {
                ratings.add(rating(event, rating));
            }
        }
        return ratings;
    }

    private JsonObject rating(Event event, JsonObject rating) {
        JsonObject copy = rating.deepCopy();
        copy.add("Item", itemRef(event, string(rating, "ItemId")));
        copy.add("Source", event.user(string(rating, "UserId")));
        return copy;
    }

    private JsonObject showup(Event event, JsonObject showup) {
        JsonObject copy = showup.deepCopy();
        copy.add("Item", itemRef(event, string(showup, "ItemId")));
        copy.add("User", event.user(string(showup, "UserId")));
        return copy;
    }

    private static JsonObject favorite(JsonObject favorite, boolean removed) {
        JsonObject copy = favorite.deepCopy();
        JsonObject item = new JsonObject();
        item.add("Id", favorite.get("ItemId"));
        copy.add("Item", item);
        copy.addProperty("IsWaitlisted", false);
        copy.addProperty("IsDisabled", removed);
        return copy;
    }

    private static JsonObject followLink(JsonObject link, JsonObject user, boolean removed) {
        JsonObject copy = link.deepCopy();
        copy.add("User", user);
        copy.addProperty("IsDisabled", removed);
        return copy;
    }

    private static JsonObject itemRef(Event event, String itemId) {
        JsonObject item = event.item(itemId);
        JsonObject ref = new JsonObject();
        ref.addProperty("Id", itemId);
        if (item != null) {
            ref.add("Name", item.get("Name"));
        }
        return ref;
    }

    /**
     * A read notification is hidden for the user from then on.
     */
    private static void markRead(JsonObject notification, String me) {
        if (!notification.has("ReadBy")) {
            notification.add("ReadBy", new JsonArray());
        }
        if (!contains(notification.getAsJsonArray("ReadBy"), me)) {
            notification.getAsJsonArray("ReadBy").add(me);
        }
    }

    private JsonObject settings(Event event, String me) {
        JsonObject settings = find(event.collection("Settings"), "UserId", me);
        if (settings == null) {
            settings = new JsonObject();
            settings.addProperty("UserId", me);
            settings.addProperty("ReceiveFromFollowers", true);
            settings.addProperty("SendToFollowers", true);
            event.collection("Settings").add(settings);
        }
        return settings;
    }

    private JsonObject findScannedUser(Event event, String scannedData) {
        if (scannedData == null) {
            return null;
        }
        for (JsonObject user : event.users) {
            if (scannedData.equals(string(user, "Id")) || scannedData.equalsIgnoreCase(string(user, "EmailAddress"))
                    || scannedData.equalsIgnoreCase(string(user, "UserName"))) {
                return user;
            }
        }
        return null;
    }

    /**
     * The event's asset package: a zip with a placeholder icon (a circle in the event's first
     * colour) for each menu entry, in the plain and the @2x size.
     */
    private static byte[] assetPackage(Event event) {
        JsonObject configuration = event.admin.getAsJsonObject("Configuration");
        java.awt.Color color = java.awt.Color.decode(configuration.getAsJsonArray("Colors").get(0).getAsJsonObject().get("Value").getAsString());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
            for (JsonElement grid : configuration.getAsJsonArray("Grid")) {
                String icon = string(grid.getAsJsonObject(), "Icon");
                for (int size : new int[]{48, 96}) {
                    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                    java.awt.Graphics2D graphics = image.createGraphics();
                    graphics.setColor(color);
                    graphics.fillOval(0, 0, size, size);
                    graphics.dispose();
                    zip.putNextEntry(new java.util.zip.ZipEntry(icon + (size == 48 ? ".png" : "@2x.png")));
                    javax.imageio.ImageIO.write(image, "png", zip);
                    zip.closeEntry();
                }
            }
            zip.close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static final Pattern TILE = Pattern.compile("(.+?)~(.+?)_(\\d+)_(\\d+)_(\\d+)(_512)?\\.png");

    /**
     * A tile of a map level's floor plan, named "event~level_zoom_x_y[_512].png": the plan (the
     * level's booths, on a 0 to 1000 grid) cut in 2^zoom by 2^zoom tiles of 256 (or 512) pixels, a
     * grey square with the booths in white. Null for an unknown event or level or a tile off the
     * plan.
     */
    private byte[] floorPlanTile(String name) {
        Matcher m = TILE.matcher(name);
        Event event = m.matches() ? mEvents.get(m.group(1)) : null;
        if (event == null || findById(event.dumpList("MapLevels"), m.group(2)) == null) {
            return null;
        }
        int zoom = Integer.parseInt(m.group(3));
        int x = Integer.parseInt(m.group(4));
        int y = Integer.parseInt(m.group(5));
        int tiles = 1 << Math.min(zoom, 20);
        if (x >= tiles || y >= tiles) {
            return null;
        }
        int size = m.group(6) == null ? 256 : 512;
        double scale = size * tiles / 1000.0;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.LIGHT_GRAY);
        graphics.fillRect(0, 0, size, size);
        graphics.setColor(java.awt.Color.WHITE);
        for (JsonObject booth : event.collection("Booths")) {
            if (m.group(2).equals(string(booth, "LevelId"))) {
                graphics.fillRect((int) (booth.get("Left").getAsDouble() * scale) - x * size, (int) (booth.get("Top").getAsDouble() * scale) - y * size,
                        (int) Math.ceil(booth.get("Width").getAsDouble() * scale), (int) Math.ceil(booth.get("Height").getAsDouble() * scale));
            }
        }
        graphics.dispose();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", bytes);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Uploaded bytes stay in mImages for the life of the object and are never removed; the URL is
     * built from mBaseUrl, which stays empty until setBaseUrl runs, giving just "/images/" and the
     * id.
     */
    private JsonObject storeImage(byte[] bytes) {
        String id = String.valueOf(nextId());
        mImages.put(id, bytes);
        JsonObject image = new JsonObject();
        image.addProperty("Id", id);
        image.addProperty("Url", mBaseUrl + "/images/" + id);
        touch(image);
        return image;
    }

    /**
     * Nothing is sent: each mail is only appended to mOutbox in memory, which tests read through
     * outboxJson.
     */
    private void mail(String to, String subject, String body) {
        JsonObject mail = new JsonObject();
        mail.addProperty("To", to);
        mail.addProperty("Subject", subject);
        mail.addProperty("Body", body);
        mOutbox.add(mail);
    }

    // ---- small helpers

    private int nextId() {
        return ++mNextId;
    }

    private JsonObject record(String key, String value, String key2, String value2) {
        JsonObject record = new JsonObject();
        record.addProperty("Id", String.valueOf(nextId()));
        record.addProperty(key, value);
        record.addProperty(key2, value2);
        touch(record);
        return record;
    }

    private static void touch(JsonObject record) {
        record.addProperty("Updated", format(new Date()));
    }

    private static void merge(JsonObject target, JsonObject changes) {
        for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
            target.add(change.getKey(), change.getValue());
        }
    }

    private static JsonObject findById(List<JsonObject> records, String id) {
        return find(records, "Id", id);
    }

    private static JsonObject find(List<JsonObject> records, String key, String value) {
        for (JsonObject record : records) {
            if (value != null && value.equals(string(record, key))) {
                return record;
            }
        }
        return null;
    }

    private static JsonObject find(List<JsonObject> records, String key, String value, String key2, String value2) {
        for (JsonObject record : records) {
            if (value != null && value.equals(string(record, key)) && value2 != null && value2.equals(string(record, key2))) {
                return record;
            }
        }
        return null;
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.get(i).getAsJsonObject());
        }
        return list;
    }

    private static JsonArray array(JsonObject... records) {
        JsonArray array = new JsonArray();
        for (JsonObject record : records) {
            array.add(record);
        }
        return array;
    }

    private static JsonArray array(List<JsonObject> records) {
        return array(records.toArray(new JsonObject[0]));
    }

    private static boolean contains(JsonArray array, String value) {
        for (int i = 0; array != null && i < array.size(); i++) {
            if (!array.get(i).isJsonNull() && array.get(i).getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameMembers(JsonArray a, JsonArray b) {
        Set<String> first = new LinkedHashSet<>();
        Set<String> second = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            first.add(a.get(i).getAsString());
        }
        for (int i = 0; b != null && i < b.size(); i++) {
            second.add(b.get(i).getAsString());
        }
        return first.equals(second);
    }

    private static int sharedGroups(JsonObject a, JsonObject b) {
        int shared = 0;
        JsonArray groups = a.getAsJsonArray("UserGroups");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            if (contains(b.getAsJsonArray("UserGroups"), groups.get(i).getAsString())) {
                shared++;
            }
        }
        return shared;
    }

    private static boolean isStaff(JsonObject item, String userId) {
        return item != null && contains(item.getAsJsonArray("StaffIds"), userId);
    }

    private static boolean matchesUser(JsonObject user, String q) {
        if (q == null) {
            return true;
        }
        String needle = q.toLowerCase(Locale.US);
        for (String key : new String[]{"FirstName", "LastName", "Company", "Title"}) {
            String value = string(user, key);
            if (value != null && value.toLowerCase(Locale.US).contains(needle)) {
                return true;
            }
        }
        String name = (string(user, "FirstName") + " " + string(user, "LastName")).toLowerCase(Locale.US);
        return name.contains(needle);
    }

    private static int count(Map<String, Integer> counts, String key) {
        return counts.containsKey(key) ? counts.get(key) : 0;
    }

    private static int size(JsonArray array) {
        return array == null ? 0 : array.size();
    }

    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static int integer(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? 0 : object.get(key).getAsInt();
    }

    private static boolean bool(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean isAfter(JsonObject record, Date since) {
        Date updated = parseDate(string(record, "Updated"));
        return updated == null || updated.after(since);
    }

    private static Date since(String value) {
        return parseDate(value);
    }

    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * ISO 8601, or the form that the app's v2 serializer writes ("2016-05-03T10:30.0+0000Z").
     */
    static Date parseDate(String value) {
        if (isBlank(value)) {
            return null;
        }
        try {
            return ISO8601Utils.parse(value, new ParsePosition(0));
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'", Locale.US).parse(value);
            } catch (ParseException e2) {
                return null;
            }
        }
    }
}
