package uk.brinerix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import uk.brinerix.server.ApiServer.HttpError;
import uk.brinerix.server.ApiServer.Part;
import uk.brinerix.server.ApiServer.Request;
import uk.brinerix.server.ApiServer.Response;

/**
 * The account half of the stand-in for the app's remote APIs: accounts, sessions (auth tokens
 * that expire and refresh), profiles, bookmarks, favourites, ratings, parental controls,
 * entitlements and the streams they open, all kept in memory and changed by the calls. The
 * accounts of the data file are there from the start. Only a store purchase (its token, which the
 * store gave the app) of a plan on sale becomes a subscription, which entitles its account to the
 * assets of the plan; no other payment can be verified.
 */
final class Accounts {

    private static final String PASSWORD_PROVIDER = "user_password";

    private final Content content;
    private final long tokenLifetimeSeconds;
    private final int maxProfiles;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int nextId = 1;

    private static final class Account {
        int id;
        String email;
        String password;
        String name;
        String firstName;
        String lastName;
        String mobileNumber;
        String country;
        String language;
        int promotions;
        String parentalPin;
        int parentalControlId;
        int maxDevices;
        boolean anonymous;
        final List<Profile> profiles = new ArrayList<>();
        /** The subscriptions bought, as the subscriptions API lists them. */
        final List<JsonObject> subscriptions = new ArrayList<>();
    }

    private static final class Profile {
        int id;
        String token;
        String name;
        String email;
        String password;
        String avatar;
        String image;
        byte[] imageData;
        String imageType;
        boolean master;
        String language;
        /** Asset id to the position in seconds, the last one set last. */
        final LinkedHashMap<Integer, Long> bookmarks = new LinkedHashMap<>();
        final LinkedHashSet<Integer> favourites = new LinkedHashSet<>();
        final Map<Integer, Integer> ratings = new LinkedHashMap<>();
    }

    private static final class Session {
        int id;
        String authToken;
        long expiresSeconds;
        Account account;
        Profile profile;
        String deviceId;
        String deviceType;
        long lastActivity;
        /** Issued when the account's devices are all taken: it may only list and end sessions. */
        boolean limited;
        String firebaseToken;
    }

    Accounts(ApiServer server, Content content) {
        this.content = content;
        JsonObject auth = content.data().getAsJsonObject("auth");
        tokenLifetimeSeconds = auth.get("token_lifetime_seconds").getAsLong();
        maxProfiles = auth.get("max_profiles").getAsInt();
        for (JsonElement element : content.data().getAsJsonArray("accounts")) {
            JsonObject seed = element.getAsJsonObject();
            Account account = newAccount(string(seed, "email"), string(seed, "password"), string(seed, "name"));
            account.firstName = string(seed, "first_name");
            account.lastName = string(seed, "last_name");
            account.mobileNumber = string(seed, "mobile_number");
            account.country = string(seed, "country");
            account.language = string(seed, "language");
            account.parentalPin = string(seed, "parental_pin");
            account.parentalControlId = seed.get("parental_control_id").getAsInt();
            account.maxDevices = seed.get("max_devices").getAsInt();
            for (JsonElement profile : seed.getAsJsonArray("profiles")) {
                Profile added = newProfile(account, string(profile.getAsJsonObject(), "name"));
                added.avatar = string(profile.getAsJsonObject(), "avatar");
            }
        }
    }

    void addRoutes(ApiServer server) {
        route(server, "POST", "api/register", this::register);
        route(server, "POST", "api/login", this::login);
        route(server, "POST", "api/login/social", request -> {
            throw new HttpError(401, "invalid_grant", "Social sign-in is not available here");
        });
        route(server, "POST", "api/login/anonymous", this::anonymousLogin);
        route(server, "POST", "api/logout", this::logout);
        route(server, "POST", "api/refresh_token", this::refreshToken);
        route(server, "POST", "api/password/reset", this::resetPassword);
        route(server, "POST", "api/password/recover", this::recoverPassword);
        route(server, "GET", "api/accounts/{token}", request -> Response.data(accountData(profile(request))));
        route(server, "PUT", "api/accounts/{token}", this::setAccountInfo);
        route(server, "PUT", "api/accounts/{token}/language", this::setLanguage);
        route(server, "PUT", "api/accounts/{token}/password", this::changePassword);
        route(server, "PUT", "api/accounts/{token}/parental_pin", this::changePin);
        route(server, "POST", "api/accounts/{token}/parental_pin/check", this::checkPin);
        route(server, "POST", "api/accounts/{token}/parental_pin/reset", request -> {
            profile(request);
            return Response.noContent();
        });
        route(server, "PUT", "api/accounts/{token}/parental_controls", this::changeParentalControl);
        route(server, "GET", "api/accounts/{token}/sessions", this::sessions);
        route(server, "GET", "api/accounts/{token}/favourites", this::favourites);
        route(server, "GET", "api/accounts/{token}/favourites/{asset}", this::isFavourite);
        route(server, "POST", "api/accounts/{token}/favourites/{asset}", request -> setFavourite(request, true));
        route(server, "DELETE", "api/accounts/{token}/favourites/{asset}", request -> setFavourite(request, false));
        route(server, "GET", "api/accounts/{token}/ratings/{asset}", this::rating);
        route(server, "POST", "api/accounts/{token}/ratings/{asset}", this::rate);
        route(server, "GET", "api/accounts/{token}/bookmarks", this::bookmarks);
        route(server, "GET", "api/accounts/{token}/bookmarks/{asset}", this::bookmark);
        route(server, "POST", "api/accounts/{token}/bookmarks/{asset}", this::setBookmark);
        route(server, "GET", "api/accounts/{token}/profiles", this::profiles);
        route(server, "POST", "api/accounts/{token}/profiles", this::createProfile);
        route(server, "POST", "api/accounts/{token}/profiles/{profile}", this::renameProfile);
        route(server, "POST", "api/accounts/{token}/profiles/{profile}/image", this::changeProfileImage);
        route(server, "DELETE", "api/accounts/{token}/profiles/{profile}", this::deleteProfile);
        route(server, "GET", "api/profile_images/{profile}", this::profileImage);
        route(server, "GET", "api/avatars", this::avatars);
        route(server, "GET", "api/subscriptions", request -> Response.data(content.data().get("subscriptions")));
        route(server, "GET", "api/accounts/{token}/subscriptions", this::subscriptions);
        route(server, "POST", "api/accounts/{token}/purchases", this::purchase);
        route(server, "POST", "api/accounts/{token}/subscriptions/renew", this::refusePayment);
        route(server, "DELETE", "api/accounts/{token}/subscriptions/{plan}", request -> {
            profile(request);
            throw new HttpError(404, "not_found", "No subscription to plan " + request.path("plan"));
        });
        route(server, "GET", "api/accounts/{token}/stripe_customer", request -> {
            profile(request);
            // The payment service's publishable key: a placeholder that names no merchant.
            JsonObject customer = new JsonObject();
            customer.addProperty("stripe_key", "pk_test_stand_in");
            return Response.data(customer);
        });
        route(server, "GET", "api/accounts/{token}/entitlements/{asset}", this::entitlement);
        route(server, "GET", "api/accounts/{token}/assets/{asset}", this::accountAssetInfo);
        route(server, "GET", "api/accounts/{token}/seasons/{season}/episodes", this::accountEpisodesInfo);
        route(server, "POST", "api/devices/firebase_token", this::firebaseToken);
        route(server, "GET", "api/assets/{asset}/videos/{video}", request -> stream(request, false));
        route(server, "GET", "api/assets/{asset}/videos/{video}/download", request -> stream(request, true));
        route(server, "GET", "api/assets/{asset}/streams/{video}", request -> stream(request, false));
    }

    /** Adds a route whose calls run one at a time, as the account state is shared. */
    private void route(ApiServer server, String method, String pattern, ApiServer.Handler handler) {
        server.route(method, pattern, request -> {
            synchronized (this) {
                return handler.handle(request);
            }
        });
    }

    synchronized void expireAuthTokens() {
        long now = nowSeconds();
        sessions.values().forEach(session -> session.expiresSeconds = Math.min(session.expiresSeconds, now - 1));
    }

    // ---------------------------------------------------------------------------------------
    // Accounts, profiles and sessions

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static String string(JsonObject object, String key) {
        return Content.string(object, key);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Account newAccount(String email, String password, String name) {
        Account account = new Account();
        account.id = nextId++;
        account.email = email;
        account.password = password;
        account.name = name;
        JsonObject settings = content.data().getAsJsonObject("settings");
        account.country = settings.get("default_age_rating_country_code").getAsString();
        account.language = settings.get("default_language").getAsString();
        account.maxDevices = content.data().getAsJsonObject("auth").get("max_devices").getAsInt();
        account.parentalControlId = -1;
        accounts.add(account);
        Profile master = newProfile(account, name);
        master.master = true;
        master.email = email;
        return account;
    }

    private Profile newProfile(Account account, String name) {
        Profile profile = new Profile();
        profile.id = nextId++;
        profile.token = newToken();
        profile.name = name;
        account.profiles.add(profile);
        return profile;
    }

    private Account accountByEmail(String email) {
        for (Account account : accounts) {
            if (account.email != null && account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private Session newSession(Account account, Profile profile, Request request, boolean limited) {
        String deviceId = request.query("device_id");
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session old = it.next();
            if (old.account == account && deviceId != null && deviceId.equals(old.deviceId)) {
                it.remove();
            }
        }
        Session session = new Session();
        session.id = nextId++;
        session.authToken = newToken();
        session.expiresSeconds = nowSeconds() + tokenLifetimeSeconds;
        session.account = account;
        session.profile = profile;
        session.deviceId = deviceId;
        session.deviceType = request.query("device_type");
        session.lastActivity = nowSeconds();
        session.limited = limited;
        sessions.put(session.authToken, session);
        return session;
    }

    private List<Session> sessionsOf(Account account) {
        return sessions.values().stream().filter(session -> session.account == account && !session.limited)
                .collect(Collectors.toList());
    }

    /** The answer of a sign-in: the session's tokens, its expiry and the free device slots. */
    private JsonObject loginSuccess(Session session) {
        JsonObject login = new JsonObject();
        login.addProperty("auth_token", session.authToken);
        login.addProperty("account_token", session.profile.token);
        login.addProperty("auth_expires", session.expiresSeconds);
        login.addProperty("session_slots_available", Math.max(0, session.account.maxDevices - sessionsOf(session.account).size()));
        if (!session.account.anonymous) {
            login.addProperty("provider_type", PASSWORD_PROVIDER);
        }
        login.add("cache_keys", content.data().get("cache_keys"));
        login.addProperty("anonymous_user", session.account.anonymous ? 1 : 0);
        return login;
    }

    /**
     * Signs in the account (or the profile with its own password) on this device: the device's
     * former session ends; with every device slot taken the answer is 428 with a limited session,
     * which may only list the sessions and end one of them.
     */
    private Response signIn(Account account, Profile profile, Request request) throws HttpError {
        String deviceId = request.query("device_id");
        List<Session> others = sessionsOf(account).stream()
                .filter(session -> deviceId == null || !deviceId.equals(session.deviceId))
                .collect(Collectors.toList());
        if (others.size() >= account.maxDevices) {
            Session limited = newSession(account, profile, request, true);
            JsonObject tokens = new JsonObject();
            tokens.addProperty("auth_token", limited.authToken);
            tokens.addProperty("account_token", profile.token);
            throw new HttpError(428, "device_limit_reached",
                    "All " + account.maxDevices + " devices of the account are signed in", tokens);
        }
        return Response.ok(loginSuccess(newSession(account, profile, request, false)));
    }

    private Response register(Request request) throws HttpError {
        JsonObject body = request.json();
        String email = string(body, "email");
        String password = string(body, "password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new HttpError(400, "invalid_request", "An email and a password are required");
        }
        if (accountByEmail(email) != null) {
            throw new HttpError(409, "email_taken", "An account with this email already exists");
        }
        String name = string(body, "name");
        Account account = newAccount(email, password, name != null ? name : email.substring(0, email.indexOf('@')));
        JsonObject registration = new JsonObject();
        registration.add("data", loginSuccess(newSession(account, account.profiles.get(0), request, false)));
        return Response.ok(registration);
    }

    private Response login(Request request) throws HttpError {
        JsonObject body = request.json();
        String username = string(body, "username");
        String password = string(body, "password");
        if (username == null || password == null) {
            throw new HttpError(400, "invalid_request", "A username and a password are required");
        }
        for (Account account : accounts) {
            for (Profile profile : account.profiles) {
                boolean match = profile.master
                        ? username.equalsIgnoreCase(account.email) && password.equals(account.password)
                        : profile.password != null && username.equalsIgnoreCase(profile.email) && password.equals(profile.password);
                if (match) {
                    return signIn(account, profile, request);
                }
            }
        }
        throw new HttpError(401, "invalid_credentials", "The username or password is wrong");
    }

    private Response anonymousLogin(Request request) throws HttpError {
        Account account = newAccount(null, null, "Guest");
        account.anonymous = true;
        return signIn(account, account.profiles.get(0), request);
    }

    /** The session of the bearer token, expired or not, or 401. */
    private Session knownSession(Request request) throws HttpError {
        String token = request.bearer();
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new HttpError(401, "invalid_token", token == null ? "No auth token" : "Unknown auth token");
        }
        return session;
    }

    /** The live session of the bearer token, or 401 (none, unknown, expired); 403 when limited. */
    private Session session(Request request) throws HttpError {
        Session session = knownSession(request);
        if (session.expiresSeconds <= nowSeconds()) {
            throw new HttpError(401, "token_expired", "The auth token has expired");
        }
        if (session.limited && !request.path.endsWith("/sessions")) {
            throw new HttpError(403, "device_limit_reached", "Sign out another device first");
        }
        session.lastActivity = nowSeconds();
        return session;
    }

    /** The profile of the path's account token, which must be of the session's account. */
    private Profile profile(Request request) throws HttpError {
        return profileOf(session(request), request.path("token"));
    }

    private static Profile profileOf(Session session, String token) throws HttpError {
        for (Profile profile : session.account.profiles) {
            if (profile.token.equals(token)) {
                return profile;
            }
        }
        throw new HttpError(403, "forbidden", "The account token is not of this session's account");
    }

    private Account accountOf(Profile profile) {
        for (Account account : accounts) {
            if (account.profiles.contains(profile)) {
                return account;
            }
        }
        throw new IllegalStateException("A profile without an account");
    }

    private Response logout(Request request) throws HttpError {
        Session session = knownSession(request);
        sessions.remove(session.authToken);
        return Response.noContent();
    }

    private Response refreshToken(Request request) throws HttpError {
        Session session = knownSession(request);
        String accountToken = request.query("account_token");
        if (session.limited || accountToken != null && session.account.profiles.stream().noneMatch(p -> p.token.equals(accountToken))) {
            throw new HttpError(401, "invalid_token", "The tokens don't belong together");
        }
        sessions.remove(session.authToken);
        session.authToken = newToken();
        session.expiresSeconds = nowSeconds() + tokenLifetimeSeconds;
        session.lastActivity = nowSeconds();
        sessions.put(session.authToken, session);
        JsonObject refreshed = new JsonObject();
        refreshed.addProperty("auth_token", session.authToken);
        refreshed.addProperty("auth_expires", session.expiresSeconds);
        refreshed.add("cache_keys", content.data().get("cache_keys"));
        return Response.ok(refreshed);
    }

    private Response resetPassword(Request request) throws HttpError {
        String email = request.fields().get("email");
        if (email == null || accountByEmail(email) == null) {
            throw new HttpError(404, "not_found", "No account with this email");
        }
        return Response.noContent();
    }

    private Response recoverPassword(Request request) throws HttpError {
        String email = string(request.json(), "email");
        if (email == null || accountByEmail(email) == null) {
            throw new HttpError(404, "not_found", "No account with this email");
        }
        return Response.data(success("The instructions to reset the password were sent to " + email));
    }

    private static JsonObject success(String description) {
        JsonObject success = new JsonObject();
        success.addProperty("code", "200");
        success.addProperty("description", description);
        return success;
    }

    // ---------------------------------------------------------------------------------------
    // Account info

    private JsonObject accountData(Profile profile) {
        Account account = accountOf(profile);
        JsonObject data = new JsonObject();
        data.addProperty("username", profile.master ? account.name : profile.name);
        data.addProperty("email", profile.master ? account.email : profile.email);
        data.addProperty("first_name", account.firstName);
        data.addProperty("last_name", account.lastName);
        data.addProperty("mobile_number", account.mobileNumber);
        data.add("avatar", avatarOf(profile.avatar));
        JsonObject picture = null;
        if (profile.image != null) {
            picture = new JsonObject();
            picture.addProperty("img", profile.image);
        }
        data.add("profile_picture", picture);
        data.addProperty("country", account.country);
        data.addProperty("language", profile.language != null ? profile.language : account.language);
        data.addProperty("promotions", account.promotions);
        JsonObject parentalControls = new JsonObject();
        parentalControls.addProperty("enabled", account.parentalControlId > 0 ? 1 : 0);
        JsonObject rating = ageRating(account.parentalControlId);
        if (rating != null) {
            JsonObject setting = new JsonObject();
            setting.add("id", rating.get("id"));
            setting.add("country_code", rating.get("country_code"));
            setting.add("level", rating.get("level"));
            setting.add("name", rating.get("name"));
            parentalControls.add("setting", setting);
        }
        data.add("parental_controls", parentalControls);
        data.addProperty("is_master", profile.master);
        data.add("subscriptions", subscriptionsOf(account, null));
        JsonArray bookmarks = new JsonArray();
        profile.bookmarks.forEach((assetId, position) -> bookmarks.add(bookmarkJson(assetId, position)));
        data.add("bookmarks", bookmarks);
        JsonArray favourites = new JsonArray();
        for (int assetId : profile.favourites) {
            // As the app files a favourite: the asset's id, and the id of its first stream.
            JsonObject favourite = new JsonObject();
            favourite.addProperty("video_id", assetId);
            favourite.addProperty("asset_id", firstStreamId(content.asset(assetId)));
            favourites.add(favourite);
        }
        data.add("favourites", favourites);
        return data;
    }

    private static int firstStreamId(JsonObject asset) {
        try {
            return asset.getAsJsonArray("streams").get(0).getAsJsonObject().get("id").getAsInt();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private JsonObject ageRating(int id) {
        for (JsonElement rating : content.data().getAsJsonArray("age_ratings")) {
            if (rating.getAsJsonObject().get("id").getAsInt() == id) {
                return rating.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject bookmarkJson(int assetId, long position) {
        JsonObject bookmark = new JsonObject();
        bookmark.addProperty("asset_id", assetId);
        bookmark.addProperty("bookmark", position);
        bookmark.addProperty("offline", false);
        return bookmark;
    }

    private Response setAccountInfo(Request request) throws HttpError {
        Profile profile = profile(request);
        Account account = accountOf(profile);
        JsonObject body = request.json();
        String email = string(body, "email");
        if (email != null && !email.isEmpty()) {
            Account other = accountByEmail(email);
            if (!email.contains("@") || other != null && other != account) {
                throw new HttpError(409, "email_taken", "This email can't be used");
            }
        }
        String name = string(body, "name");
        if (profile.master) {
            if (email != null && !email.isEmpty()) {
                account.email = email;
                profile.email = email;
            }
            if (name != null && !name.isEmpty()) {
                account.name = name;
                profile.name = name;
            }
            String password = string(body, "password");
            if (password != null && !password.isEmpty()) {
                account.password = password;
            }
            account.firstName = body.has("first_name") ? string(body, "first_name") : account.firstName;
            account.lastName = body.has("last_name") ? string(body, "last_name") : account.lastName;
            account.mobileNumber = body.has("mobile_number") ? string(body, "mobile_number") : account.mobileNumber;
            if (body.has("promotions")) {
                account.promotions = body.get("promotions").getAsInt() > 0 ? 1 : 0;
            }
        } else if (name != null && !name.isEmpty()) {
            profile.name = name;
        }
        return Response.data(accountData(profile));
    }

    private Response setLanguage(Request request) throws HttpError {
        Profile profile = profile(request);
        String language = string(request.json(), "language");
        if (language == null || !content.data().getAsJsonObject("strings").has(language)) {
            throw new HttpError(400, "invalid_request", "Unknown language " + language);
        }
        profile.language = language;
        return Response.noContent();
    }

    private Response changePassword(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        JsonObject body = request.json();
        if (!String.valueOf(account.password).equals(string(body, "oldpassword"))) {
            throw new HttpError(403, "invalid_credentials", "The current password is wrong");
        }
        String password = string(body, "password");
        if (password == null || password.isEmpty()) {
            throw new HttpError(400, "invalid_request", "A new password is required");
        }
        account.password = password;
        return Response.noContent();
    }

    private void checkPin(Account account, String pin) throws HttpError {
        if (account.parentalPin == null || !account.parentalPin.equals(pin)) {
            throw new HttpError(403, "invalid_pin", "The parental PIN is wrong");
        }
    }

    private Response changePin(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        JsonObject body = request.json();
        if (account.parentalPin != null) {
            checkPin(account, string(body, "oldparentalpin"));
        }
        String pin = string(body, "parentalpin");
        if (pin == null || !pin.matches("\\d{4,}")) {
            throw new HttpError(400, "invalid_request", "The new PIN must be digits");
        }
        account.parentalPin = pin;
        return Response.noContent();
    }

    private Response checkPin(Request request) throws HttpError {
        checkPin(accountOf(profile(request)), string(request.json(), "parentalpin"));
        return Response.noContent();
    }

    private Response changeParentalControl(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        Map<String, String> fields = request.fields();
        checkPin(account, fields.get("parentalpin"));
        int id;
        try {
            id = Integer.parseInt(fields.getOrDefault("parental_control_id", ""));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "invalid_request", "No parental control id");
        }
        if (id > 0 && ageRating(id) == null) {
            throw new HttpError(404, "not_found", "No age rating " + id);
        }
        account.parentalControlId = id;
        return Response.data(success("The parental control was changed"));
    }

    private Response sessions(Request request) throws HttpError {
        Session current = session(request);
        profileOf(current, request.path("token"));
        JsonArray result = new JsonArray();
        for (Session session : sessionsOf(current.account)) {
            JsonObject device = new JsonObject();
            device.addProperty("id", session.id);
            device.addProperty("auth_token", session.authToken);
            device.addProperty("device_type", session.deviceType);
            device.addProperty("device_name", (session.deviceType == null ? "device" : session.deviceType)
                    + (session.deviceId == null ? "" : " " + session.deviceId));
            device.addProperty("last_activity", session.lastActivity);
            result.add(device);
        }
        return Response.data(result);
    }

    private Response firebaseToken(Request request) throws HttpError {
        Session session = session(request);
        String token = request.fields().get("firebase_token");
        if (token == null || token.isEmpty()) {
            throw new HttpError(400, "invalid_request", "No push token");
        }
        session.firebaseToken = token;
        return Response.noContent();
    }

    // ---------------------------------------------------------------------------------------
    // Favourites, ratings, bookmarks

    /** The profile's assets (by id, in the given order) of the asset types and genre asked for. */
    private List<JsonObject> assetsOf(Iterable<Integer> ids, Request request) {
        Set<String> types = new LinkedHashSet<>();
        String typeCsv = request.query("asset_type");
        if (typeCsv != null) {
            for (String type : typeCsv.split(",")) {
                types.add(type.trim().toLowerCase(Locale.ROOT));
            }
        }
        String genre = request.query("genre_id");
        List<JsonObject> result = new ArrayList<>();
        for (int id : ids) {
            JsonObject asset = content.asset(id);
            if (asset != null && (types.isEmpty() || types.contains(Content.string(asset, "type")))
                    && content.hasGenre(asset, genre)) {
                result.add(asset);
            }
        }
        return result;
    }

    private JsonObject assetOfPath(Request request) throws HttpError {
        return content.asset(request.path("asset"));
    }

    private Response favourites(Request request) throws HttpError {
        Profile profile = profile(request);
        List<Integer> newestFirst = new ArrayList<>(profile.favourites);
        Collections.reverse(newestFirst);
        return content.list(assetsOf(newestFirst, request), Content.page(request), Content.limit(request, 10),
                "accounts/" + profile.token + "/favourites?" + filterQuery(request), null);
    }

    private static String filterQuery(Request request) {
        StringBuilder query = new StringBuilder();
        for (String name : new String[]{"asset_type", "genre_id", "layout_id"}) {
            if (request.query(name) != null) {
                query.append(name).append('=').append(ApiServer.encode(request.query(name))).append('&');
            }
        }
        return query.toString();
    }

    private Response isFavourite(Request request) throws HttpError {
        Profile profile = profile(request);
        JsonObject asset = assetOfPath(request);
        JsonObject result = new JsonObject();
        result.addProperty("is_favourite", profile.favourites.contains(asset.get("id").getAsInt()));
        return Response.data(result);
    }

    private Response setFavourite(Request request, boolean add) throws HttpError {
        Profile profile = profile(request);
        int id = assetOfPath(request).get("id").getAsInt();
        if (add) {
            profile.favourites.remove(id);
            profile.favourites.add(id);
            return Response.data(success("Added to favourites"));
        }
        if (!profile.favourites.remove(id)) {
            throw new HttpError(404, "not_found", "Asset " + id + " is not a favourite");
        }
        return Response.data(success("Removed from favourites"));
    }

    private Response rating(Request request) throws HttpError {
        Profile profile = profile(request);
        int id = assetOfPath(request).get("id").getAsInt();
        JsonObject result = new JsonObject();
        result.addProperty("rating", profile.ratings.getOrDefault(id, 0));
        result.addProperty("asset_id", String.valueOf(id));
        return Response.data(result);
    }

    private Response rate(Request request) throws HttpError {
        Profile profile = profile(request);
        int id = assetOfPath(request).get("id").getAsInt();
        int rating;
        try {
            rating = Integer.parseInt(request.fields().getOrDefault("rating", ""));
        } catch (NumberFormatException e) {
            rating = 0;
        }
        if (rating < 1 || rating > 5) {
            throw new HttpError(400, "invalid_request", "A rating is 1 to 5");
        }
        profile.ratings.put(id, rating);
        return Response.data(success("Rated"));
    }

    /** Continue watching: the bookmarked assets, the last one set first. */
    private Response bookmarks(Request request) throws HttpError {
        Profile profile = profile(request);
        List<Integer> newestFirst = new ArrayList<>(profile.bookmarks.keySet());
        Collections.reverse(newestFirst);
        List<JsonObject> assets = assetsOf(newestFirst, request);
        return content.list(assets, Content.page(request), Content.limit(request, Math.max(1, assets.size())),
                "accounts/" + profile.token + "/bookmarks?" + filterQuery(request), null);
    }

    private Response bookmark(Request request) throws HttpError {
        Profile profile = profile(request);
        int id = assetOfPath(request).get("id").getAsInt();
        Long position = profile.bookmarks.get(id);
        if (position == null) {
            throw new HttpError(404, "not_found", "No bookmark for asset " + id);
        }
        return Response.data(bookmarkJson(id, position));
    }

    private Response setBookmark(Request request) throws HttpError {
        Profile profile = profile(request);
        int id = assetOfPath(request).get("id").getAsInt();
        JsonElement position = request.json().get("bookmark");
        if (position == null || position.isJsonNull() || position.getAsLong() < 0) {
            throw new HttpError(400, "invalid_request", "No bookmark position");
        }
        profile.bookmarks.remove(id);
        profile.bookmarks.put(id, position.getAsLong());
        return Response.noContent();
    }

    // ---------------------------------------------------------------------------------------
    // Profiles and avatars

    private Response profiles(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        JsonArray result = new JsonArray();
        for (Profile profile : account.profiles) {
            JsonObject json = new JsonObject();
            json.addProperty("id", profile.id);
            json.addProperty("name", profile.name);
            json.addProperty("email", profile.master ? account.email : profile.email);
            json.addProperty("token", profile.token);
            json.add("avatar", avatarOf(profile.avatar));
            JsonObject image = null;
            if (profile.image != null) {
                image = new JsonObject();
                image.addProperty("url", profile.image);
            }
            json.add("image", image);
            json.addProperty("is_master", profile.master);
            result.add(json);
        }
        return Response.data(result);
    }

    private Profile profileOfPath(Account account, Request request) throws HttpError {
        for (Profile profile : account.profiles) {
            if (String.valueOf(profile.id).equals(request.path("profile"))) {
                return profile;
            }
        }
        throw new HttpError(404, "not_found", "No profile " + request.path("profile"));
    }

    /** The avatar of that name as the avatars list serves it; none gives null. */
    private JsonObject avatarOf(String name) {
        for (JsonElement avatar : content.data().getAsJsonArray("avatars")) {
            if (avatar.getAsJsonObject().get("name").getAsString().equals(name)) {
                return avatar.getAsJsonObject();
            }
        }
        return null;
    }

    /** The avatar of that name; an empty name gives the default, the first one. */
    private String avatar(String name) throws HttpError {
        for (JsonElement avatar : content.data().getAsJsonArray("avatars")) {
            if (name.isEmpty()) {
                return string(avatar.getAsJsonObject(), "name");
            }
            if (name.equals(string(avatar.getAsJsonObject(), "name"))) {
                return name;
            }
        }
        throw new HttpError(400, "invalid_request", "No avatar " + name);
    }

    /** Takes the avatar name or the uploaded image of the request, whichever it has. */
    private void setImage(Profile profile, Request request, Map<String, String> fields) throws HttpError {
        if (fields.get("avatar") != null) {
            profile.avatar = avatar(fields.get("avatar"));
            profile.image = null;
            profile.imageData = null;
            return;
        }
        for (Part part : request.parts()) {
            if (part.fileName != null && part.data.length > 0) {
                profile.imageData = part.data;
                profile.imageType = part.contentType != null ? part.contentType : "application/octet-stream";
                profile.image = ApiServer.SERVER_PLACEHOLDER + "/api/profile_images/" + profile.id + "?v=" + nextId++;
                profile.avatar = null;
                return;
            }
        }
        throw new HttpError(400, "invalid_request", "An avatar or an image is required");
    }

    private Response createProfile(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        Map<String, String> fields = request.fields();
        String name = fields.get("name");
        if (name == null || name.trim().isEmpty()) {
            throw new HttpError(400, "invalid_request", "A profile name is required");
        }
        if (account.profiles.size() >= maxProfiles) {
            throw new HttpError(403, "profile_limit_reached", "The account has " + maxProfiles + " profiles already");
        }
        String email = fields.get("email");
        String password = fields.get("password");
        if (password != null && !password.isEmpty()
                && (email == null || accountByEmail(email) != null || profileEmailTaken(email))) {
            throw new HttpError(409, "email_taken", "A profile with a password needs an unused email");
        }
        Profile added = newProfile(account, name.trim());
        try {
            setImage(added, request, fields);
        } catch (HttpError e) {
            account.profiles.remove(added);
            throw e;
        }
        added.email = email == null || email.isEmpty() ? null : email;
        added.password = password == null || password.isEmpty() ? null : password;
        return Response.noContent();
    }

    private boolean profileEmailTaken(String email) {
        return accounts.stream().flatMap(account -> account.profiles.stream())
                .anyMatch(profile -> email.equalsIgnoreCase(profile.email));
    }

    private Response renameProfile(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        Profile profile = profileOfPath(account, request);
        String name = request.fields().get("name");
        if (name == null || name.trim().isEmpty()) {
            throw new HttpError(400, "invalid_request", "A profile name is required");
        }
        profile.name = name.trim();
        if (profile.master) {
            account.name = profile.name;
        }
        return Response.noContent();
    }

    private Response changeProfileImage(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        Profile profile = profileOfPath(account, request);
        setImage(profile, request, request.fields());
        return Response.noContent();
    }

    private Response deleteProfile(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        Profile profile = profileOfPath(account, request);
        if (profile.master) {
            throw new HttpError(403, "forbidden", "The account's own profile can't be deleted");
        }
        account.profiles.remove(profile);
        return Response.noContent();
    }

    private Response profileImage(Request request) throws HttpError {
        for (Account account : accounts) {
            for (Profile profile : account.profiles) {
                if (String.valueOf(profile.id).equals(request.path("profile")) && profile.imageData != null) {
                    return Response.file(profile.imageType, profile.imageData);
                }
            }
        }
        throw new HttpError(404, "not_found", "No image of profile " + request.path("profile"));
    }

    private Response avatars(Request request) {
        JsonArray all = content.data().getAsJsonArray("avatars");
        int limit = Content.limit(request, all.size() == 0 ? 1 : all.size());
        int from = Math.min((Content.page(request) - 1) * limit, all.size());
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(from + limit, all.size()); i++) {
            page.add(all.get(i));
        }
        return Response.data(page);
    }

    // ---------------------------------------------------------------------------------------
    // Payments, entitlements, streams

    private Response refusePayment(Request request) throws HttpError {
        profile(request);
        throw new HttpError(402, "payment_not_verified", "The payment could not be verified");
    }

    /**
     * A purchase of a plan on sale (product_id: its plan id). A Google Play one with the token of
     * the store's purchase becomes the account's active subscription to the plan (the store can't
     * be asked here, so the token is taken as the store gave it); any other payment can't be
     * verified.
     */
    private Response purchase(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        Map<String, String> fields = request.fields();
        JsonObject plan = null;
        for (JsonElement onSale : content.data().getAsJsonArray("subscriptions")) {
            if (fields.getOrDefault("product_id", "").equals(Content.string(onSale.getAsJsonObject(), "plan_id"))) {
                plan = onSale.getAsJsonObject().deepCopy();
            }
        }
        if (plan == null) {
            throw new HttpError(404, "not_found", "No plan " + fields.get("product_id") + " on sale");
        }
        String token = fields.getOrDefault("store_product_token", "");
        if (!"google play".equals(fields.get("payment_gateway")) || token.isEmpty()) {
            return refusePayment(request);
        }
        JsonObject subscription = plan;
        subscription.addProperty("status", "active");
        subscription.addProperty("payment_gateway", "google play");
        subscription.addProperty("product_id", fields.getOrDefault("store_product_id", ""));
        subscription.addProperty("subscription_token", token);
        account.subscriptions.removeIf(held -> held.get("plan_id").equals(subscription.get("plan_id")));
        account.subscriptions.add(subscription);
        return Response.ok(success("Subscribed to " + Content.string(subscription, "plan_name")));
    }

    /** The account's subscriptions, those of the status asked for when it asks for one. */
    private Response subscriptions(Request request) throws HttpError {
        Account account = accountOf(profile(request));
        return Response.data(subscriptionsOf(account, request.query("status")));
    }

    private static JsonArray subscriptionsOf(Account account, String status) {
        JsonArray result = new JsonArray();
        account.subscriptions.stream().filter(held -> status == null || status.equals(Content.string(held, "status")))
                .forEach(result::add);
        return result;
    }

    /**
     * Whether the account (null: no one signed in) may play the asset: a free one yes, any other
     * with an active subscription to a plan that the asset lists (to any plan when it lists none).
     */
    private boolean entitled(JsonObject asset, Account account) {
        if (Content.flag(asset, "free_to_play")) {
            return true;
        }
        if (account == null) {
            return false;
        }
        Set<String> plans = new LinkedHashSet<>();
        if (asset.has("store_product_ids")) {
            asset.getAsJsonArray("store_product_ids").forEach(product -> plans.add(Content.string(product.getAsJsonObject(), "product_id")));
        }
        return account.subscriptions.stream().anyMatch(held -> "active".equals(Content.string(held, "status"))
                && (plans.isEmpty() || plans.contains(Content.string(held, "plan_id"))));
    }

    private boolean downloadEnabled(JsonObject asset, Account account) {
        return Content.flag(asset, "downloads") && entitled(asset, account);
    }

    private Response entitlement(Request request) throws HttpError {
        Profile profile = profile(request);
        JsonObject asset = assetOfPath(request);
        JsonArray result = new JsonArray();
        if (entitled(asset, accountOf(profile))) {
            JsonObject entitlement = new JsonObject();
            entitlement.addProperty("entitled", true);
            entitlement.addProperty("asset_id", asset.get("id").getAsString());
            result.add(entitlement);
        }
        return Response.data(result);
    }

    /** The profile's last watched episode of the series or season, and whether it may download. */
    private Response accountAssetInfo(Request request) throws HttpError {
        Profile profile = profile(request);
        JsonObject asset = assetOfPath(request);
        String id = asset.get("id").getAsString();
        JsonObject result = new JsonObject();
        JsonElement recent = JsonNull.INSTANCE;
        List<Integer> newestFirst = new ArrayList<>(profile.bookmarks.keySet());
        Collections.reverse(newestFirst);
        for (int bookmarked : newestFirst) {
            JsonObject episode = content.asset(bookmarked);
            if (episode != null && Content.isType(episode, "episodes")
                    && (id.equals(Content.string(episode, "series_id")) || id.equals(Content.string(episode, "season_id")))) {
                JsonObject recentEpisode = new JsonObject();
                recentEpisode.addProperty("season_id", Integer.parseInt(Content.string(episode, "season_id")));
                recentEpisode.addProperty("episode_id", bookmarked);
                recent = recentEpisode;
                break;
            }
        }
        result.add("recent_episode", recent);
        result.addProperty("is_download_enabled", downloadEnabled(asset, accountOf(profile)));
        return Response.data(result);
    }

    private Response accountEpisodesInfo(Request request) throws HttpError {
        Profile profile = profile(request);
        JsonObject season = content.asset(request.path("season"));
        if (!Content.isType(season, "seasons")) {
            throw new HttpError(404, "not_found", "No season " + request.path("season"));
        }
        List<JsonObject> episodes = content.episodesOf(season.get("id").getAsInt());
        int page = Content.page(request);
        int limit = Content.limit(request, 20);
        JsonArray data = new JsonArray();
        int from = Math.min((page - 1) * limit, episodes.size());
        for (JsonObject episode : episodes.subList(from, Math.min(from + limit, episodes.size()))) {
            int id = episode.get("id").getAsInt();
            JsonObject info = new JsonObject();
            info.addProperty("asset_id", String.valueOf(id));
            info.addProperty("is_download_enabled", downloadEnabled(episode, accountOf(profile)));
            info.addProperty("is_entitled", entitled(episode, accountOf(profile)));
            info.addProperty("bookmark", profile.bookmarks.getOrDefault(id, 0L));
            data.add(info);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.add("pagination", content.pagination(page, limit, episodes.size(),
                "accounts/" + profile.token + "/seasons/" + season.get("id").getAsString() + "/episodes"));
        return Response.ok(body);
    }

    /**
     * A stream of an asset: a trailer for anyone, any other stream only when the account (or no
     * one, for a free asset) is entitled; a download also needs the asset to allow downloads.
     * The answer carries the player screen (player layout and related assets).
     */
    private Response stream(Request request, boolean download) throws HttpError {
        Session session = request.bearer() == null ? null : session(request);
        JsonObject asset = assetOfPath(request);
        JsonObject[] found = content.stream(request.path("video"));
        if (found == null || found[0] != asset) {
            throw new HttpError(404, "not_found", "No stream " + request.path("video") + " of asset " + request.path("asset"));
        }
        JsonObject stream = found[1].deepCopy();
        boolean trailer = "trailer".equals(Content.string(stream, "type"));
        if (!trailer && !entitled(asset, session == null ? null : session.account)) {
            throw new HttpError(403, "not_entitled", session == null
                    ? "Sign in and subscribe to watch this" : "A subscription is needed to watch this");
        }
        JsonObject result = new JsonObject();
        if (download) {
            if (!Content.flag(asset, "downloads") || session == null) {
                throw new HttpError(403, "download_not_allowed", "This can't be downloaded");
            }
            int days = content.data().getAsJsonObject("settings").getAsJsonObject("download_rules").get("expiration_days").getAsInt();
            result.addProperty("download_expiration_time", String.valueOf(nowSeconds() + days * 86400L));
        }
        stream.remove("sources");
        stream.remove("captions");
        stream.remove("drm");
        result.add("stream", stream);
        boolean live = Content.isType(asset, "channels") || "live".equals(Content.string(stream, "type"));
        JsonObject layout = new JsonObject();
        JsonObject playerLayouts = content.data().getAsJsonObject("settings").getAsJsonObject("player_layouts");
        layout.add("type", playerLayouts.getAsJsonObject(live ? "channels" : "vod").get("type"));
        JsonArray blocks = new JsonArray();
        blocks.add(content.listBlock(1, "related", "More like this", content.layout("carousel"),
                content.relatedTo(asset), 1, 10, "assets/" + asset.get("id").getAsString() + "/related", null));
        JsonObject screen = new JsonObject();
        screen.add("layout", layout);
        screen.add("blocks", blocks);
        result.add("screen", screen);
        return Response.data(result);
    }
}
