package uk.brinerix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import uk.brinerix.server.ApiServer.HttpError;
import uk.brinerix.server.ApiServer.Request;
import uk.brinerix.server.ApiServer.Response;

/**
 * The content half of the stand-in for the app's remote APIs: it reads the data file
 * {@code content.json} (settings, strings, menus, screens, playlists and assets) and answers the
 * content routes (settings, strings, menus, playlists, assets, episodes, EPG, search, static
 * pages) and the player catalog's video route from it, and the streams' HLS playlists. Search,
 * filters, paging and the TV schedule are computed per request.
 */
final class Content {

    private static final long HOUR = 3600;
    private static final long DAY = 24 * HOUR;
    private static final int DEFAULT_LIMIT = 10;

    /** Keys of the data file's assets that the server uses itself and doesn't serve as they are. */
    private static final Set<String> SERVER_KEYS = Set.of("schedule",
            "genre_ids", "age_rating_ids", "event_start_offset_minutes", "event_minutes");
    private static final Set<String> STREAM_SERVER_KEYS = Set.of("sources", "captions", "drm", "audio_tracks");

    private final ApiServer server;
    private final JsonObject data;
    private final Map<Integer, JsonObject> assets = new LinkedHashMap<>();
    /** The time the server started, in seconds: live events start relative to it. */
    private final long startSeconds = System.currentTimeMillis() / 1000;
    /** How far every channel's lineup is moved, in seconds (later when positive). */
    long scheduleShift;
    /** Whether each My Stuff tab names the url of its assets' next page. */
    boolean myStuffNextPages = true;

    Content(ApiServer server) throws IOException {
        this.server = server;
        try (InputStream in = Content.class.getResourceAsStream("content.json")) {
            if (in == null) {
                throw new IOException("The data file content.json is not on the class path");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement asset : data.getAsJsonArray("assets")) {
            assets.put(asset.getAsJsonObject().get("id").getAsInt(), asset.getAsJsonObject());
        }
    }

    JsonObject data() {
        return data;
    }

    void addRoutes(ApiServer server) {
        server.route("GET", "api/settings", this::settings);
        server.route("GET", "api/languages", request -> Response.data(data.get("languages")));
        server.route("GET", "api/strings", this::strings);
        server.route("GET", "api/cache_keys", request -> Response.data(data.get("cache_keys")));
        server.route("POST", "api/apps/url", this::appUrl);
        server.route("GET", "api/apis", request -> Response.data(apis()));
        server.route("GET", "api/menus", this::menus);
        server.route("GET", "api/menus/{menu}", this::menu);
        server.route("GET", "api/menus/{menu}/options/{option}", this::menuOption);
        server.route("GET", "api/playlists/{playlist}", this::playlist);
        server.route("GET", "api/playlists/{playlist}/assets", this::playlistAssets);
        server.route("GET", "api/static/{slug}", this::staticPage);
        server.route("GET", "api/age_ratings", this::ageRatings);
        server.route("GET", "api/epg", request -> epg(request, false));
        server.route("GET", "api/epg/on_now", request -> epg(request, true));
        server.route("GET", "api/channels", this::channels);
        server.route("GET", "api/assets/{asset}", this::assetDetails);
        server.route("GET", "api/events/{asset}", this::assetDetails);
        server.route("GET", "api/events/{asset}/status", this::eventStatus);
        server.route("GET", "api/assets/{asset}/related", this::related);
        server.route("GET", "api/assets/{show}/seasons/{season}/episodes", this::episodes);
        server.route("GET", "api/search", this::search);
        server.route("GET", "api/search/playlist", this::searchPlaylist);
        server.route("GET", "api/search/assets", this::searchAssets);
        server.route("GET", "api/my_stuff", this::myStuff);
        server.route("GET", "catalog/accounts/{account}/videos/{video}", this::catalogVideo);
        server.route("GET", "media/{video}/master.m3u8", this::masterPlaylist);
        server.route("GET", "media/{video}/video.m3u8", this::mediaPlaylist);
    }

    // ---------------------------------------------------------------------------------------
    // Settings, strings, languages

    private Response settings(Request request) {
        JsonObject settings = data.getAsJsonObject("settings").deepCopy();
        int buildNumber = request.queryInt("build_number", Integer.MAX_VALUE);
        int minimum = settings.remove("minimum_build_number").getAsInt();
        int recommended = settings.remove("recommended_build_number").getAsInt();
        settings.addProperty("force_update", buildNumber < minimum ? 1 : 0);
        settings.addProperty("update_needed", buildNumber < recommended ? 1 : 0);
        return Response.data(settings);
    }

    private Response strings(Request request) {
        JsonObject strings = data.getAsJsonObject("strings");
        String language = language(request);
        return Response.data(strings.get(language));
    }

    /** The request's language when the data file has strings for it, else the default one. */
    String language(Request request) {
        String language = request.language();
        JsonObject strings = data.getAsJsonObject("strings");
        if (language != null) {
            if (strings.has(language)) {
                return language;
            }
            String base = language.split("-")[0];
            if (strings.has(base)) {
                return base;
            }
        }
        return data.getAsJsonObject("settings").get("default_language").getAsString();
    }

    private Response appUrl(Request request) throws HttpError {
        String appCode = new String(request.body, StandardCharsets.UTF_8).trim();
        if (appCode.isEmpty()) {
            throw new HttpError(400, "bad_request", "No app code");
        }
        JsonObject info = new JsonObject();
        info.addProperty("url", server.getApiBaseUrl());
        info.addProperty("app_code", appCode);
        info.addProperty("expiration_date", System.currentTimeMillis() / 1000 + DAY);
        return Response.data(info);
    }

    private JsonArray apis() {
        JsonArray apis = new JsonArray();
        JsonObject api = new JsonObject();
        api.addProperty("name", data.getAsJsonObject("settings").get("app_name").getAsString());
        api.addProperty("url", server.getApiBaseUrl());
        apis.add(api);
        return apis;
    }

    private Response ageRatings(Request request) {
        String country = request.query("country_code");
        if (country == null) {
            country = data.getAsJsonObject("settings").get("default_age_rating_country_code").getAsString();
        }
        JsonArray result = new JsonArray();
        for (JsonElement rating : data.getAsJsonArray("age_ratings")) {
            if (country.equalsIgnoreCase(string(rating.getAsJsonObject(), "country_code"))) {
                result.add(rating);
            }
        }
        return Response.data(result);
    }

    private Response staticPage(Request request) throws HttpError {
        String slug = request.path("slug");
        for (JsonElement page : data.getAsJsonArray("static_pages")) {
            if (slug.equals(string(page.getAsJsonObject(), "friendly_url"))) {
                return Response.ok(page);
            }
        }
        throw new HttpError(404, "not_found", "No page " + slug);
    }

    // ---------------------------------------------------------------------------------------
    // Menus and screens

    private JsonObject findMenu(Request request) throws HttpError {
        String id = request.path("menu");
        for (JsonElement menu : data.getAsJsonArray("menus")) {
            if (id.equals(menu.getAsJsonObject().get("id").getAsString())) {
                return menu.getAsJsonObject();
            }
        }
        throw new HttpError(404, "not_found", "No menu " + id);
    }

    private Response menus(Request request) {
        JsonArray menus = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("menus")) {
            JsonObject menu = new JsonObject();
            menu.add("id", element.getAsJsonObject().get("id"));
            menu.add("name", element.getAsJsonObject().get("name"));
            menus.add(menu);
        }
        return Response.data(menus);
    }

    private Response menu(Request request) throws HttpError {
        JsonObject menu = findMenu(request);
        JsonObject result = new JsonObject();
        result.add("id", menu.get("id"));
        result.add("name", menu.get("name"));
        JsonArray options = new JsonArray();
        for (JsonElement option : menu.getAsJsonArray("options")) {
            options.add(option(option.getAsJsonObject()));
        }
        result.add("options", options);
        return Response.data(result);
    }

    /**
     * The option of the id, in whichever menu holds it: the app knows an option by its id alone
     * and names the option's own id, or 0, as its menu.
     */
    private Response menuOption(Request request) throws HttpError {
        String id = request.path("option");
        for (JsonElement menu : data.getAsJsonArray("menus")) {
            for (JsonElement element : menu.getAsJsonObject().getAsJsonArray("options")) {
                JsonObject option = element.getAsJsonObject();
                if (id.equals(option.get("id").getAsString())) {
                    JsonObject result = new JsonObject();
                    result.add("menu_option", option(option));
                    result.add("screen", option.has("screen") ? screen(option.get("screen").getAsInt()) : null);
                    return Response.data(result);
                }
            }
        }
        throw new HttpError(404, "not_found", "No option " + id);
    }

    /**
     * A menu option as served: with its screen and the screen's blocks, which the app's listing
     * shows as they come (it asks for the option's content only when the option has no screen).
     */
    private JsonObject option(JsonObject source) {
        JsonObject option = source.deepCopy();
        option.remove("screen");
        if (source.has("screen")) {
            option.add("screen", screen(source.get("screen").getAsInt()));
        }
        return option;
    }

    private JsonObject findScreen(int id) {
        for (JsonElement screen : data.getAsJsonArray("screens")) {
            if (screen.getAsJsonObject().get("id").getAsInt() == id) {
                return screen.getAsJsonObject();
            }
        }
        throw new IllegalStateException("The data file has no screen " + id);
    }

    /** A screen with its blocks, each widget holding the first page of its playlist. */
    private JsonObject screen(int id) {
        JsonObject source = findScreen(id);
        JsonObject screen = new JsonObject();
        screen.add("id", source.get("id"));
        screen.add("title", source.get("title"));
        screen.add("layout", layout(string(source, "layout")));
        JsonArray blocks = new JsonArray();
        int position = 0;
        for (JsonElement element : source.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            JsonArray widgets = new JsonArray();
            for (JsonElement widgetElement : block.getAsJsonArray("widgets")) {
                JsonObject widget = widgetElement.getAsJsonObject();
                JsonObject layout = layout(string(widget, "layout"));
                int limit = layout.has("number_max_elements") ? layout.get("number_max_elements").getAsInt() : DEFAULT_LIMIT;
                widgets.add(widget(widget.get("id").getAsInt(), string(widget, "title"), layout,
                        playlist(widget.get("playlist").getAsInt(), null, 1, limit)));
            }
            blocks.add(block(block.get("id").getAsInt(), string(block, "type"), string(block, "block_type"),
                    position++, string(block, "title"), widgets));
        }
        screen.add("blocks", blocks);
        return screen;
    }

    JsonObject layout(String name) {
        if (name == null) {
            return null;
        }
        JsonElement layout = data.getAsJsonObject("layouts").get(name);
        if (layout == null) {
            throw new IllegalStateException("The data file has no layout " + name);
        }
        return layout.getAsJsonObject().deepCopy();
    }

    static JsonObject block(int id, String type, String blockType, int position, String title, JsonArray widgets) {
        JsonObject block = new JsonObject();
        block.addProperty("id", id);
        block.addProperty("type", type);
        block.addProperty("block_type", blockType);
        block.addProperty("position", position);
        block.addProperty("title", title);
        block.add("content", widgets);
        return block;
    }

    static JsonObject widget(int id, String title, JsonObject layout, JsonObject playlist) {
        JsonObject widget = new JsonObject();
        widget.addProperty("id", id);
        widget.addProperty("type", "playlist");
        widget.addProperty("title", title);
        widget.add("layout", layout);
        widget.add("playlist", playlist);
        return widget;
    }

    /** A screen of one block of one widget: the shape of a playlist's and a search's screen. */
    private JsonObject singleWidgetScreen(int id, String title, JsonObject playlist) {
        JsonArray widgets = new JsonArray();
        widgets.add(widget(id, title, layout("grid"), playlist));
        JsonArray blocks = new JsonArray();
        blocks.add(block(id, "playlist", "single", 0, title, widgets));
        JsonObject screen = new JsonObject();
        screen.addProperty("id", id);
        screen.addProperty("title", title);
        screen.add("layout", layout("screen"));
        screen.add("blocks", blocks);
        return screen;
    }

    // ---------------------------------------------------------------------------------------
    // Playlists

    private JsonObject findPlaylist(int id) throws HttpError {
        for (JsonElement playlist : data.getAsJsonArray("playlists")) {
            if (playlist.getAsJsonObject().get("id").getAsInt() == id) {
                return playlist.getAsJsonObject();
            }
        }
        throw new HttpError(404, "not_found", "No playlist " + id);
    }

    private int playlistId(Request request) throws HttpError {
        try {
            return Integer.parseInt(request.path("playlist"));
        } catch (NumberFormatException e) {
            throw new HttpError(404, "not_found", "No playlist " + request.path("playlist"));
        }
    }

    /** The assets of a playlist, those of the genre (id or slug) only when one is given. */
    private List<JsonObject> playlistAssets(JsonObject playlist, String genre) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement id : playlist.getAsJsonArray("asset_ids")) {
            JsonObject asset = assets.get(id.getAsInt());
            if (asset != null && (genre == null || hasGenre(asset, genre))) {
                result.add(asset);
            }
        }
        return result;
    }

    /** A playlist with one page of its assets, its genres and the url of its next page. */
    private JsonObject playlist(int id, String genre, int page, int limit) {
        JsonObject source;
        try {
            source = findPlaylist(id);
        } catch (HttpError e) {
            throw new IllegalStateException("The data file has no playlist " + id);
        }
        List<JsonObject> all = playlistAssets(source, genre);
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id);
        playlist.add("name", source.get("name"));
        playlist.add("asset_type", assetTypes(all));
        playlist.addProperty("size", all.size());
        playlist.add("view_all_filter", source.get("view_all_filter"));
        playlist.add("genres", genresOf(playlistAssets(source, null)));
        String next = "playlists/" + id + "/assets?" + (genre == null ? "" : "genre_id=" + ApiServer.encode(genre) + "&");
        addPage(playlist, "contents", all, page, limit, next, String.valueOf(id));
        return playlist;
    }

    private Response playlist(Request request) throws HttpError {
        int id = playlistId(request);
        JsonObject source = findPlaylist(id);
        JsonObject playlist = playlist(id, request.query("genre_id"), page(request), limit(request, 20));
        return Response.data(singleWidgetScreen(id, string(source, "name"), playlist));
    }

    private Response playlistAssets(Request request) throws HttpError {
        int id = playlistId(request);
        String genre = request.query("genre_id");
        List<JsonObject> all = playlistAssets(findPlaylist(id), genre);
        String next = "playlists/" + id + "/assets?" + (genre == null ? "" : "genre_id=" + ApiServer.encode(genre) + "&");
        return list(all, page(request), limit(request, DEFAULT_LIMIT), next, String.valueOf(id));
    }

    private JsonArray assetTypes(List<JsonObject> assets) {
        JsonArray types = new JsonArray();
        assets.stream().map(asset -> string(asset, "type")).distinct().forEach(types::add);
        return types;
    }

    private JsonArray genresOf(List<JsonObject> assets) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonObject asset : assets) {
            if (asset.has("genre_ids")) {
                asset.getAsJsonArray("genre_ids").forEach(id -> ids.add(id.getAsInt()));
            }
        }
        JsonArray genres = new JsonArray();
        for (JsonElement genre : data.getAsJsonArray("genres")) {
            if (ids.contains(genre.getAsJsonObject().get("id").getAsInt())) {
                genres.add(genre);
            }
        }
        return genres;
    }

    boolean hasGenre(JsonObject asset, String genre) {
        if (genre == null || genre.isEmpty()) {
            return true;
        }
        if (!asset.has("genre_ids")) {
            return false;
        }
        for (JsonElement id : asset.getAsJsonArray("genre_ids")) {
            for (JsonElement element : data.getAsJsonArray("genres")) {
                JsonObject known = element.getAsJsonObject();
                if (known.get("id").getAsInt() == id.getAsInt()
                        && (genre.equals(known.get("id").getAsString()) || genre.equalsIgnoreCase(string(known, "slug")))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Paging

    static int page(Request request) {
        return Math.max(1, request.queryInt("page", 1));
    }

    static int limit(Request request, int fallback) {
        int limit = request.queryInt("limit", fallback);
        return limit > 0 ? limit : fallback;
    }

    /**
     * Puts one page of the assets under the key and its pagination beside it: page, limit, total
     * and url.next, the full url of the next page (the route given by nextRoute, relative to the
     * api base, with page and limit added), absent on the last page.
     */
    void addPage(JsonObject target, String key, List<JsonObject> all, int page, int limit, String nextRoute, String playlistId) {
        JsonArray contents = new JsonArray();
        int from = Math.min((page - 1) * limit, all.size());
        int to = Math.min(from + limit, all.size());
        for (JsonObject asset : all.subList(from, to)) {
            JsonObject contentsJson = contents(asset);
            if (playlistId != null) {
                contentsJson.addProperty("playlist_id", playlistId);
            }
            contents.add(contentsJson);
        }
        target.add(key, contents);
        target.add("pagination", pagination(page, limit, all.size(), nextRoute));
    }

    JsonObject pagination(int page, int limit, int total, String nextRoute) {
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("limit", limit);
        pagination.addProperty("total", total);
        JsonObject url = new JsonObject();
        if ((long) page * limit < total) {
            String separator = nextRoute.endsWith("?") || nextRoute.endsWith("&") ? "" : nextRoute.contains("?") ? "&" : "?";
            url.addProperty("next", server.getApiBaseUrl() + nextRoute + separator + "page=" + (page + 1) + "&limit=" + limit);
        }
        pagination.add("url", url);
        return pagination;
    }

    /** {"data": [one page of the assets], "pagination": ...}: the answer of every list route. */
    Response list(List<JsonObject> all, int page, int limit, String nextRoute, String playlistId) {
        JsonObject body = new JsonObject();
        addPage(body, "data", all, page, limit, nextRoute, playlistId);
        return Response.ok(body);
    }

    // ---------------------------------------------------------------------------------------
    // Assets

    JsonObject asset(int id) {
        return assets.get(id);
    }

    /** The asset of the id in the path parameter, or 404. */
    JsonObject asset(String id) throws HttpError {
        try {
            JsonObject asset = assets.get(Integer.parseInt(id));
            if (asset != null) {
                return asset;
            }
        } catch (NumberFormatException e) {
            // Answered below.
        }
        throw new HttpError(404, "not_found", "No asset " + id);
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsInt() == 1;
    }

    static boolean isType(JsonObject asset, String type) {
        return type.equalsIgnoreCase(string(asset, "type"));
    }

    List<JsonObject> seasonsOf(int seriesId) {
        return children("series_id", seriesId, "seasons", "season_number");
    }

    List<JsonObject> episodesOf(int seasonId) {
        return children("season_id", seasonId, "episodes", "episode_number");
    }

    private List<JsonObject> children(String parentKey, int parentId, String type, String orderKey) {
        return assets.values().stream()
                .filter(asset -> isType(asset, type) && String.valueOf(parentId).equals(string(asset, parentKey)))
                .sorted(Comparator.comparingInt(asset -> asset.get(orderKey).getAsInt()))
                .collect(Collectors.toList());
    }

    /** The asset as the app reads it: server-only keys out, genres, age ratings and times in. */
    JsonObject contents(JsonObject asset) {
        long now = System.currentTimeMillis() / 1000;
        return contents(asset, now, now + 3 * HOUR);
    }

    /** As {@link #contents(JsonObject)}, a channel with its programmes from..to (seconds). */
    JsonObject contents(JsonObject asset, long from, long to) {
        JsonObject contents = asset.deepCopy();
        SERVER_KEYS.forEach(contents::remove);
        if (contents.has("streams")) {
            for (JsonElement stream : contents.getAsJsonArray("streams")) {
                STREAM_SERVER_KEYS.forEach(stream.getAsJsonObject()::remove);
            }
        }
        contents.add("genres", pick("genres", asset.getAsJsonArray("genre_ids")));
        contents.add("age_rating", pick("age_ratings", asset.getAsJsonArray("age_rating_ids")));
        if (isType(asset, "events")) {
            contents.addProperty("event_start", eventStart(asset));
        }
        if (asset.has("schedule")) {
            contents.add("scheduling", scheduling(asset, from, to));
        }
        return contents;
    }

    private JsonArray pick(String table, JsonArray ids) {
        JsonArray result = new JsonArray();
        if (ids == null) {
            return result;
        }
        for (JsonElement id : ids) {
            for (JsonElement row : data.getAsJsonArray(table)) {
                if (row.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    private Response assetDetails(Request request) throws HttpError {
        JsonObject asset = asset(request.path("asset"));
        int id = asset.get("id").getAsInt();
        int limit = limit(request, DEFAULT_LIMIT);
        JsonObject contents = contents(asset);
        JsonArray blocks = new JsonArray();
        String detailsLayout;
        if (isType(asset, "series") || isType(asset, "seasons")) {
            int seriesId = isType(asset, "series") ? id : Integer.parseInt(string(asset, "series_id"));
            List<JsonObject> seasons = seasonsOf(seriesId);
            JsonObject season = isType(asset, "seasons") ? asset : seasons.isEmpty() ? null : seasons.get(0);
            String seasonId = request.query("season_id");
            for (JsonObject candidate : seasons) {
                if (candidate.get("id").getAsString().equals(seasonId)) {
                    season = candidate;
                }
            }
            if (season != null) {
                contents.addProperty("season_id", season.get("id").getAsString());
                contents.addProperty("series_id", String.valueOf(seriesId));
            }
            JsonArray seasonList = new JsonArray();
            seasons.forEach(candidate -> seasonList.add(contents(candidate)));
            contents.add("seasons", seasonList);
            blocks.add(listBlock(1, "seasons", "Seasons", layout("seasons"), seasons, 1, seasons.size(),
                    "assets/" + seriesId + "/seasons", null));
            int selectedSeasonId = season == null ? 0 : season.get("id").getAsInt();
            blocks.add(listBlock(2, "episodes", "Episodes", layout("episodes"), episodesOf(selectedSeasonId), 1, limit,
                    "assets/" + seriesId + "/seasons/" + selectedSeasonId + "/episodes", request.query("playlist_id")));
            detailsLayout = "details_series";
        } else {
            detailsLayout = isType(asset, "events") ? "details_event" : "details_movie";
        }
        blocks.add(listBlock(3, "related", "More like this", layout("carousel"), relatedTo(asset), 1, limit,
                "assets/" + id + "/related", null));
        for (int i = 0; i < blocks.size(); i++) {
            blocks.get(i).getAsJsonObject().addProperty("position", i);
        }
        JsonObject screen = new JsonObject();
        screen.add("layout", layout(detailsLayout));
        screen.add("blocks", blocks);
        JsonObject result = new JsonObject();
        result.add("asset", contents);
        result.add("screen", screen);
        return Response.data(result);
    }

    /** A block of one widget listing one page of the assets. */
    JsonObject listBlock(int id, String type, String title, JsonObject layout, List<JsonObject> all,
                         int page, int limit, String nextRoute, String playlistId) {
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id);
        playlist.addProperty("name", title);
        playlist.add("asset_type", assetTypes(all));
        playlist.addProperty("size", all.size());
        playlist.addProperty("view_all_filter", "none");
        addPage(playlist, "contents", all, page, limit, nextRoute, playlistId);
        JsonArray widgets = new JsonArray();
        widgets.add(widget(id, title, layout, playlist));
        return block(id, type, "single", 0, title, widgets);
    }

    /** The other assets of the same type (episodes: of the same season) sharing a genre. */
    List<JsonObject> relatedTo(JsonObject asset) {
        int id = asset.get("id").getAsInt();
        if (isType(asset, "episodes")) {
            return episodesOf(Integer.parseInt(string(asset, "season_id"))).stream()
                    .filter(episode -> episode.get("id").getAsInt() != id)
                    .collect(Collectors.toList());
        }
        Set<Integer> genres = new LinkedHashSet<>();
        if (asset.has("genre_ids")) {
            asset.getAsJsonArray("genre_ids").forEach(genre -> genres.add(genre.getAsInt()));
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject other : assets.values()) {
            if (other.get("id").getAsInt() != id && isType(other, string(asset, "type")) && other.has("genre_ids")) {
                for (JsonElement genre : other.getAsJsonArray("genre_ids")) {
                    if (genres.contains(genre.getAsInt())) {
                        result.add(other);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private Response related(Request request) throws HttpError {
        JsonObject asset = asset(request.path("asset"));
        return list(relatedTo(asset), page(request), limit(request, DEFAULT_LIMIT),
                "assets/" + asset.get("id").getAsString() + "/related", null);
    }

    private Response episodes(Request request) throws HttpError {
        JsonObject show = asset(request.path("show"));
        JsonObject season = asset(request.path("season"));
        if (!isType(season, "seasons") || !show.get("id").getAsString().equals(string(season, "series_id"))) {
            throw new HttpError(404, "not_found", "No season " + request.path("season") + " of " + request.path("show"));
        }
        String route = "assets/" + show.get("id").getAsString() + "/seasons/" + season.get("id").getAsString() + "/episodes";
        return list(episodesOf(season.get("id").getAsInt()), page(request), limit(request, DEFAULT_LIMIT), route, null);
    }

    // ---------------------------------------------------------------------------------------
    // Live: channels, schedules, events

    /** The programmes of a channel that overlap from..to (seconds), from its daily lineup. */
    private JsonArray scheduling(JsonObject channel, long from, long to) {
        JsonArray result = new JsonArray();
        int channelId = channel.get("id").getAsInt();
        for (long day = Math.floorDiv(from - scheduleShift, DAY) - 1; day * DAY + scheduleShift < to; day++) {
            int slot = 0;
            for (JsonElement element : channel.getAsJsonArray("schedule")) {
                JsonObject programme = element.getAsJsonObject();
                String[] time = string(programme, "start").split(":");
                long start = day * DAY + Long.parseLong(time[0]) * HOUR + Long.parseLong(time[1]) * 60 + scheduleShift;
                long end = start + programme.get("minutes").getAsLong() * 60;
                if (end > from && start < to) {
                    JsonObject scheduling = new JsonObject();
                    scheduling.addProperty("id", channelId * 100000 + Math.floorMod(day, 1000) * 100 + slot);
                    scheduling.add("name", programme.get("name"));
                    scheduling.add("description", programme.get("description"));
                    JsonObject image = new JsonObject();
                    image.add("url", programme.get("image"));
                    scheduling.add("image", image);
                    scheduling.addProperty("channel_id", String.valueOf(channelId));
                    scheduling.addProperty("start_time", start);
                    scheduling.addProperty("end_time", end);
                    result.add(scheduling);
                }
                slot++;
            }
        }
        return result;
    }

    private List<JsonObject> channelsOf(String genre) {
        return assets.values().stream()
                .filter(asset -> isType(asset, "channels") && hasGenre(asset, genre))
                .sorted(Comparator.comparingInt(asset -> asset.get("channel_number").getAsInt()))
                .collect(Collectors.toList());
    }

    /**
     * The TV guide from the timestamp (seconds): a day of programmes, or (on now) the programmes
     * of the next three hours, of one page of the channels.
     */
    private Response epg(Request request, boolean onNow) {
        String timestampText = request.query("timestamp") != null ? request.query("timestamp") : request.query("datetimestamp");
        long timestamp;
        try {
            timestamp = timestampText == null ? System.currentTimeMillis() / 1000 : Long.parseLong(timestampText);
        } catch (NumberFormatException e) {
            timestamp = System.currentTimeMillis() / 1000;
        }
        long to = timestamp + (onNow ? 3 * HOUR : DAY);
        String genre = request.query("genre_id");
        List<JsonObject> channels = channelsOf(genre);
        int page = page(request);
        int limit = limit(request, DEFAULT_LIMIT);
        JsonArray contents = new JsonArray();
        int from = Math.min((page - 1) * limit, channels.size());
        for (JsonObject channel : channels.subList(from, Math.min(from + limit, channels.size()))) {
            contents.add(contents(channel, timestamp, to));
        }
        // The next page keeps the time window; the app reads it back from "datetimestamp".
        String route = (onNow ? "epg/on_now" : "epg") + "?datetimestamp=" + timestamp
                + (genre == null ? "" : "&genre_id=" + ApiServer.encode(genre));
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", 0);
        playlist.addProperty("name", onNow ? "On now" : "TV guide");
        JsonArray types = new JsonArray();
        types.add("channels");
        playlist.add("asset_type", types);
        playlist.addProperty("size", channels.size());
        playlist.addProperty("view_all_filter", "none");
        playlist.add("contents", contents);
        playlist.add("pagination", pagination(page, limit, channels.size(), route));
        JsonArray widgets = new JsonArray();
        widgets.add(widget(1, playlist.get("name").getAsString(), layout("epg"), playlist));
        JsonArray blocks = new JsonArray();
        blocks.add(block(1, "epg", "single", 0, playlist.get("name").getAsString(), widgets));
        JsonObject result = new JsonObject();
        result.add("blocks", blocks);
        return Response.data(result);
    }

    private Response channels(Request request) {
        return list(channelsOf(null), page(request), limit(request, DEFAULT_LIMIT), "channels", null);
    }

    long eventStart(JsonObject event) {
        return startSeconds + event.get("event_start_offset_minutes").getAsLong() * 60;
    }

    /** scheduled before the start, available while on, then finished (with a recording) or ended. */
    String eventStatus(JsonObject event) {
        long now = System.currentTimeMillis() / 1000;
        long start = eventStart(event);
        if (now < start) {
            return "scheduled";
        }
        if (now < start + event.get("event_minutes").getAsLong() * 60) {
            return "available";
        }
        JsonObject contents = contents(event);
        for (JsonElement stream : contents.getAsJsonArray("streams")) {
            if ("stream".equals(string(stream.getAsJsonObject(), "type"))) {
                return "finished";
            }
        }
        return "ended";
    }

    private Response eventStatus(Request request) throws HttpError {
        JsonObject event = asset(request.path("asset"));
        if (!isType(event, "events")) {
            throw new HttpError(404, "not_found", "Asset " + request.path("asset") + " is not a live event");
        }
        JsonObject status = new JsonObject();
        status.add("id", event.get("id"));
        status.add("name", event.get("name"));
        status.add("slug", event.get("slug"));
        status.add("type", event.get("type"));
        status.addProperty("event_start", eventStart(event));
        status.addProperty("event_status", eventStatus(event));
        return Response.data(status);
    }

    // ---------------------------------------------------------------------------------------
    // Search

    private static String fold(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static Set<String> csv(String value) {
        Set<String> items = new LinkedHashSet<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return items;
    }

    /** The searchable text of the asset in the fields (title, description, actor, director). */
    private String searchText(JsonObject asset, Set<String> fields) {
        StringBuilder text = new StringBuilder();
        boolean all = fields.isEmpty();
        if (all || fields.contains("title")) {
            text.append(' ').append(string(asset, "name")).append(' ').append(string(asset, "original_name"))
                    .append(' ').append(string(asset, "episode_title"));
        }
        if (all || fields.contains("description")) {
            text.append(' ').append(string(asset, "subtitle")).append(' ').append(string(asset, "details_description"))
                    .append(' ').append(string(asset, "more_info_description"));
        }
        for (String[] people : new String[][]{{"actor", "actors"}, {"director", "directors"}}) {
            if ((all || fields.contains(people[0])) && asset.has(people[1])) {
                asset.getAsJsonArray(people[1]).forEach(name -> text.append(' ').append(name.getAsString()));
            }
        }
        return fold(text.toString());
    }

    /**
     * The assets of the types (all searchable ones when none) whose fields hold every word of the
     * query, those whose title holds it first.
     */
    private List<JsonObject> search(String query, Set<String> types, Set<String> fields) {
        Set<String> searchable = new LinkedHashSet<>();
        data.getAsJsonObject("settings").getAsJsonObject("search").getAsJsonArray("assets")
                .forEach(type -> searchable.add(type.getAsString()));
        Set<String> wanted = types.isEmpty() ? searchable : types;
        List<String> words = Arrays.stream(fold(query).split("\\s+")).filter(word -> !word.isEmpty()).collect(Collectors.toList());
        Predicate<JsonObject> matches = asset -> {
            String text = searchText(asset, fields);
            return words.stream().allMatch(text::contains);
        };
        return assets.values().stream()
                .filter(asset -> wanted.contains(string(asset, "type")) && !words.isEmpty() && matches.test(asset))
                .sorted(Comparator.comparing((JsonObject asset) -> !fold(string(asset, "name")).contains(fold(query).trim()))
                        .thenComparing(asset -> fold(string(asset, "name"))))
                .collect(Collectors.toList());
    }

    private String searchRoute(String query, String types, String filters) {
        return "search/assets?q=" + ApiServer.encode(query == null ? "" : query)
                + (types == null ? "" : "&asset_types=" + ApiServer.encode(types))
                + (filters == null ? "" : "&search_filters=" + ApiServer.encode(filters));
    }

    /** The results, one tab per asset type that has any, each with its first page. */
    private Response search(Request request) {
        String query = request.query("q");
        String filters = request.query("search_filters");
        Set<String> types = csv(request.query("asset_types"));
        List<JsonObject> results = search(query == null ? "" : query, types, csv(filters));
        JsonObject typeNames = data.getAsJsonObject("asset_type_names");
        JsonArray widgets = new JsonArray();
        int id = 1;
        for (String type : results.stream().map(asset -> string(asset, "type")).distinct().collect(Collectors.toList())) {
            List<JsonObject> ofType = results.stream().filter(asset -> isType(asset, type)).collect(Collectors.toList());
            String title = typeNames.has(type) ? typeNames.get(type).getAsString() : type;
            JsonObject playlist = new JsonObject();
            playlist.addProperty("id", id);
            playlist.addProperty("name", title);
            playlist.add("asset_type", assetTypes(ofType));
            playlist.addProperty("size", ofType.size());
            playlist.addProperty("view_all_filter", "none");
            addPage(playlist, "contents", ofType, 1, DEFAULT_LIMIT, searchRoute(query, type, filters), null);
            widgets.add(widget(id++, title, layout("grid"), playlist));
        }
        JsonArray blocks = new JsonArray();
        if (widgets.size() > 0) {
            blocks.add(block(1, "search", "tab", 0, "", widgets));
        }
        JsonObject screen = new JsonObject();
        screen.addProperty("id", 0);
        screen.addProperty("title", query);
        screen.add("layout", layout("screen"));
        screen.add("blocks", blocks);
        return Response.data(screen);
    }

    /** All results in one playlist (the search's "view all"), its first page. */
    private Response searchPlaylist(Request request) {
        String query = request.query("q");
        String types = request.query("asset_types");
        String filters = request.query("search_filters");
        List<JsonObject> results = search(query == null ? "" : query, csv(types), csv(filters));
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", 0);
        playlist.addProperty("name", query);
        playlist.add("asset_type", assetTypes(results));
        playlist.addProperty("size", results.size());
        playlist.addProperty("view_all_filter", "none");
        int limit = limit(request, 20);
        addPage(playlist, "contents", results, page(request), limit, searchRoute(query, types, filters), null);
        return Response.data(singleWidgetScreen(0, query, playlist));
    }

    private Response searchAssets(Request request) {
        String query = request.query("q");
        String types = request.query("asset_types");
        String filters = request.query("search_filters");
        List<JsonObject> results = search(query == null ? "" : query, csv(types), csv(filters));
        return list(results, page(request), limit(request, DEFAULT_LIMIT), searchRoute(query, types, filters), null);
    }

    // ---------------------------------------------------------------------------------------
    // My Stuff

    /**
     * The My Stuff screen of a category (bookmarks or favourites): one tab per asset type, each
     * empty, with the account route of its assets (the profile token left as {profile_token}).
     */
    private Response myStuff(Request request) throws HttpError {
        String option = request.query("screen_option");
        JsonObject categories = data.getAsJsonObject("my_stuff");
        if (option == null || !categories.has(option)) {
            throw new HttpError(404, "not_found", "No My Stuff category " + option);
        }
        Set<String> types = csv(request.query("asset_types"));
        if (types.isEmpty()) {
            data.getAsJsonObject("settings").getAsJsonArray("enabled_favourites_asset_types")
                    .forEach(type -> types.add(type.getAsString()));
        }
        JsonObject typeNames = data.getAsJsonObject("asset_type_names");
        JsonArray widgets = new JsonArray();
        int id = 1;
        for (String type : types) {
            String title = typeNames.has(type) ? typeNames.get(type).getAsString() : type;
            JsonObject playlist = new JsonObject();
            playlist.addProperty("id", id);
            playlist.addProperty("name", title);
            JsonArray assetTypes = new JsonArray();
            assetTypes.add(type);
            playlist.add("asset_type", assetTypes);
            playlist.addProperty("size", 0);
            playlist.addProperty("view_all_filter", "none");
            playlist.add("contents", new JsonArray());
            JsonObject pagination = new JsonObject();
            pagination.addProperty("page", 0);
            pagination.addProperty("limit", DEFAULT_LIMIT);
            pagination.addProperty("total", 0);
            JsonObject url = new JsonObject();
            if (myStuffNextPages) url.addProperty("next", "accounts/{profile_token}/" + option + "?asset_type=" + type + "&page=1&limit=" + DEFAULT_LIMIT);
            pagination.add("url", url);
            playlist.add("pagination", pagination);
            widgets.add(widget(id++, title, layout("grid"), playlist));
        }
        JsonArray blocks = new JsonArray();
        blocks.add(block(1, "my_stuff", "tab", 0, categories.get(option).getAsString(), widgets));
        JsonObject screen = new JsonObject();
        screen.addProperty("id", 0);
        screen.add("title", categories.get(option));
        screen.add("layout", layout("screen"));
        screen.add("blocks", blocks);
        return Response.data(screen);
    }

    // ---------------------------------------------------------------------------------------
    // Player catalog

    /** The stream (catalog video) of the id, with the asset it belongs to, or null. */
    JsonObject[] stream(String videoId) {
        for (JsonObject asset : assets.values()) {
            if (asset.has("streams")) {
                for (JsonElement stream : asset.getAsJsonArray("streams")) {
                    if (videoId.equals(string(stream.getAsJsonObject(), "id"))) {
                        return new JsonObject[]{asset, stream.getAsJsonObject()};
                    }
                }
            }
        }
        return null;
    }

    private Response catalogVideo(Request request) throws HttpError {
        JsonObject catalog = data.getAsJsonObject("catalog");
        if (!request.path("account").equals(string(catalog, "account_id"))) {
            throw new HttpError(404, "not_found", "No account " + request.path("account"));
        }
        if (!string(catalog, "policy_key").equals(request.header("Policy-Key"))) {
            throw new HttpError(401, "invalid_policy_key", "The policy key is missing or wrong");
        }
        JsonObject[] found = stream(request.path("video"));
        if (found == null) {
            throw new HttpError(404, "video_not_found", "No video " + request.path("video"));
        }
        JsonObject asset = found[0];
        JsonObject stream = found[1];
        boolean live = isType(asset, "channels") || "live".equals(string(stream, "type"));
        JsonObject video = new JsonObject();
        video.add("id", stream.get("id"));
        video.add("name", stream.has("name") ? stream.get("name") : asset.get("name"));
        video.addProperty("duration", live ? -1 : asset.get("length").getAsLong() * 60_000);
        String image = asset.getAsJsonObject("image").get("url").getAsString();
        video.addProperty("poster", image);
        video.addProperty("thumbnail", image);
        video.addProperty("offlinePlaybackAllowed", flag(asset, "downloads"));
        video.addProperty("drm", stream.has("drm") && stream.get("drm").getAsBoolean());
        video.add("sources", stream.has("sources") ? stream.get("sources") : new JsonArray());
        video.add("captions", stream.has("captions") ? stream.get("captions") : new JsonArray());
        JsonObject customFields = new JsonObject();
        customFields.addProperty("asset_id", asset.get("id").getAsString());
        customFields.addProperty("stream_type", string(stream, "type"));
        video.add("customFields", customFields);
        return Response.ok(video);
    }

    // ---------------------------------------------------------------------------------------
    // Media: the HLS playlists of each stream, which a player reads as it starts a stream url

    /**
     * The stream's master playlist: its subtitles (the stream's captions) and audio tracks as
     * renditions, and one variant, the media playlist.
     */
    private Response masterPlaylist(Request request) throws HttpError {
        JsonObject stream = mediaStream(request)[1];
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        rendition(playlist, "SUBTITLES", stream.getAsJsonArray("captions"), "label", "url");
        rendition(playlist, "AUDIO", stream.getAsJsonArray("audio_tracks"), "name", null);
        playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=2000000")
                .append(stream.has("captions") ? ",SUBTITLES=\"subs\"" : "")
                .append(stream.has("audio_tracks") ? ",AUDIO=\"audio\"" : "")
                .append("\nvideo.m3u8\n");
        String text = playlist.toString().replace(ApiServer.SERVER_PLACEHOLDER, server.getRoot());
        return Response.file("application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void rendition(StringBuilder playlist, String type, JsonArray tracks, String nameKey, String uriKey) {
        String group = type.equals("AUDIO") ? "audio" : "subs";
        for (int i = 0; tracks != null && i < tracks.size(); i++) {
            JsonObject track = tracks.get(i).getAsJsonObject();
            boolean isDefault = track.has("default") && track.get("default").getAsBoolean();
            playlist.append("#EXT-X-MEDIA:TYPE=").append(type).append(",GROUP-ID=\"").append(group)
                    .append("\",NAME=\"").append(string(track, nameKey))
                    .append("\",LANGUAGE=\"").append(string(track, "language"))
                    .append("\",DEFAULT=").append(isDefault ? "YES" : "NO")
                    .append(uriKey == null ? "" : ",URI=\"" + string(track, uriKey) + "\"").append("\n");
        }
    }

    /** The stream's one segment, as long as its asset; a live stream's playlist has no end. */
    private Response mediaPlaylist(Request request) throws HttpError {
        JsonObject[] found = mediaStream(request);
        boolean live = isType(found[0], "channels") || "live".equals(string(found[1], "type"));
        long seconds = live ? 10 : found[0].get("length").getAsLong() * 60;
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXTINF:" + seconds + ".0,\n"
                + "segment.ts\n" + (live ? "" : "#EXT-X-ENDLIST\n");
        return Response.file("application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject[] mediaStream(Request request) throws HttpError {
        JsonObject[] found = stream(request.path("video"));
        if (found == null) {
            throw new HttpError(404, "not_found", "No stream " + request.path("video"));
        }
        return found;
    }
}
