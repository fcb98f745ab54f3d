package uk.brinerix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote content, account and playback APIs, which can't be had here: an
 * HTTP server on a free loopback port that serves every route of the app's content and account
 * interfaces under {@code /api/}, the player catalog's video route under {@code /catalog/} and
 * the streams' HLS playlists under {@code /media/}. Content comes from the data file
 * {@code content.json} beside this class; account state is kept in memory and changed by the
 * calls.
 *
 * <p>A test starts it with {@link #start()}, points the app at {@link #getApiBaseUrl()} (through
 * {@code ApiUtils.setBaseUrl}) and the player catalog at {@link #getCatalogBaseUrl()}, and stops it
 * with {@link #close()}. {@link #main(String[])} runs it alone and prints both urls.
 */
public final class ApiServer implements AutoCloseable {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Stands in the data file for the server's own root url, e.g. "{server}/images/logo.png". */
    static final String SERVER_PLACEHOLDER = "{server}";

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final String root;
    private final Content content;
    private final Accounts accounts;
    private final List<Route> routes = new ArrayList<>();
    private volatile boolean reachable = true;
    /** The requests served, in order: the method and the path with its query. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    private ApiServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        root = "http://" + loopback.getHostAddress() + ":" + httpServer.getAddress().getPort();
        content = new Content(this);
        accounts = new Accounts(this, content);
        content.addRoutes(this);
        accounts.addRoutes(this);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ApiServer");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    /** Starts a server on a free loopback port. */
    public static ApiServer start() throws IOException {
        return new ApiServer(0);
    }

    /** Starts a server on the given loopback port (0: a free one). */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The base url of the content and account APIs, for {@code ApiUtils.setBaseUrl}. */
    public String getApiBaseUrl() {
        return root + "/api/";
    }

    /** The base url of the player catalog, for {@code Catalog.setBaseUrl} or {@code catalog.baseUrl}. */
    public String getCatalogBaseUrl() {
        return root + "/catalog";
    }

    /**
     * Lets every auth token issued so far expire now, as time would: calls with them answer 401,
     * and the refresh route still takes them to issue new ones.
     */
    public void expireAuthTokens() {
        accounts.expireAuthTokens();
    }

    /**
     * The builds that the settings ask for, as the service's operator sets them: an app whose
     * build number is below {@code minimum} is told to update before anything else, one below
     * {@code recommended} that an update is needed.
     */
    public void setBuildNumbers(int minimum, int recommended) {
        JsonObject settings = content.data().getAsJsonObject("settings");
        settings.addProperty("minimum_build_number", minimum);
        settings.addProperty("recommended_build_number", recommended);
    }

    /** Sets one of the settings' user configurations, e.g. {@code biometric_login} to 1. */
    public void setUserConfiguration(String name, int value) {
        userConfigurations().addProperty(name, value);
    }

    /**
     * Offers one more sign-in provider in the settings, as the service's operator adds one (an
     * OpenID Connect provider whose sign-in page is at {@code endpoint}, for example). The account
     * API can't check a token from such a provider: it refuses sign-ins with one.
     */
    public void addAuthenticationProvider(String provider, String authType, String endpoint, String name) {
        JsonObject added = new JsonObject();
        added.addProperty("provider", provider);
        added.addProperty("auth_type", authType);
        added.addProperty("auth_endpoint", endpoint);
        added.addProperty("name", name);
        userConfigurations().getAsJsonArray("authentication_providers").add(added);
    }

    /**
     * Moves every channel's lineup by {@code seconds} (later when positive), as a channel running
     * late would: a programme can be made to end at a chosen moment.
     */
    public void shiftSchedules(long seconds) {
        content.scheduleShift = seconds;
    }

    /** The player layout that the settings give channels, e.g. {@code live_player_d}. */
    public void setChannelPlayerLayout(String type) {
        content.data().getAsJsonObject("settings").getAsJsonObject("player_layouts")
                .getAsJsonObject("channels").addProperty("type", type);
    }

    /** The player layout that the settings give videos on demand, e.g. {@code player_layout_e}. */
    public void setVodPlayerLayout(String type) {
        content.data().getAsJsonObject("settings").getAsJsonObject("player_layouts")
                .getAsJsonObject("vod").addProperty("type", type);
    }

    private JsonObject userConfigurations() {
        return content.data().getAsJsonObject("settings").getAsJsonObject("user_configurations");
    }

    /** The layout of the app's settings page that the settings name ("list", "vertical_grid", ...). */
    public void setSettingsPageType(String type) {
        content.data().getAsJsonObject("settings").getAsJsonObject("settings_page").addProperty("type", type);
    }

    /** The settings' background as an image: {@code vertical}'s url for portrait screens, {@code horizontal}'s for landscape ones. */
    public void setBackgroundImages(String vertical, String horizontal) {
        JsonObject background = content.data().getAsJsonObject("settings").getAsJsonObject("background");
        background.addProperty("type", "image");
        background.add("vertical_image", GSON.toJsonTree(Map.of("url", vertical)));
        background.add("horizontal_image", GSON.toJsonTree(Map.of("url", horizontal)));
    }

    /** The details template ("details_page_F", ...) that the movie and series details screens name. */
    public void setDetailsScreenType(String type) {
        for (String layout : new String[] {"details_movie", "details_series"}) {
            content.data().getAsJsonObject("layouts").getAsJsonObject(layout).addProperty("screen_type", type);
        }
    }

    /** While false, every call is cut off unanswered, as when the network is down. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** Whether the settings let videos be cast (their external screens' chromecast, 0 or 1). */
    public void setChromecast(int chromecast) {
        content.data().getAsJsonObject("settings").getAsJsonObject("external_screens").addProperty("chromecast", chromecast);
    }

    /** Sets one of the settings' download rules, e.g. {@code max_downloads} to 0. */
    public void setDownloadRule(String name, int value) {
        content.data().getAsJsonObject("settings").getAsJsonObject("download_rules").addProperty(name, value);
    }

    /** The My Stuff tabs name no next page of their assets, as tabs that came with all of them would. */
    public void dropMyStuffNextPages() {
        content.myStuffNextPages = false;
    }

    @Override
    public void close() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server alone: {@code [port]}, default a free one. Stops with the process. */
    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API base url:     " + server.getApiBaseUrl());
        System.out.println("Catalog base url: " + server.getCatalogBaseUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------------------------------
    // Routing

    interface Handler {
        Response handle(Request request) throws HttpError;
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
        }

        /** The path parameters when the segments match, else null. */
        Map<String, String> match(String[] segments) {
            if (segments.length != pattern.length) {
                return null;
            }
            Map<String, String> parameters = new LinkedHashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) {
                    parameters.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
                } else if (!pattern[i].equals(segments[i])) {
                    return null;
                }
            }
            return parameters;
        }
    }

    /** Adds a route; the pattern is the path after the server root, "{name}" a path parameter. */
    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    String getRoot() {
        return root;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!reachable) {
            exchange.close();
            return;
        }
        Response response;
        try {
            response = dispatch(exchange);
        } catch (HttpError e) {
            response = Response.error(e.status, e.error, e.getMessage(), e.extra);
        } catch (RuntimeException e) {
            response = Response.error(500, "server_error", String.valueOf(e), null);
        }
        byte[] body = response.text != null
                ? response.text.replace(SERVER_PLACEHOLDER, root).getBytes(StandardCharsets.UTF_8)
                : response.bytes != null ? response.bytes : new byte[0];
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        boolean empty = body.length == 0;
        exchange.sendResponseHeaders(response.status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Response dispatch(HttpExchange exchange) throws IOException, HttpError {
        String rawPath = exchange.getRequestURI().getRawPath();
        String[] segments = Arrays.stream(rawPath.split("/"))
                .filter(segment -> !segment.isEmpty())
                .map(ApiServer::decode)
                .toArray(String[]::new);
        String method = exchange.getRequestMethod();
        requests.add(method + " " + exchange.getRequestURI());
        boolean pathFound = false;
        for (Route route : routes) {
            Map<String, String> parameters = route.match(segments);
            if (parameters != null) {
                pathFound = true;
                if (route.method.equals(method)) {
                    return route.handler.handle(new Request(exchange, parameters, readAll(exchange.getRequestBody())));
                }
            }
        }
        if (pathFound) {
            throw new HttpError(405, "method_not_allowed", method + " is not served on " + rawPath);
        }
        throw new HttpError(404, "not_found", "No route " + rawPath);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------------------------
    // Requests and responses

    /** One request: path parameters, query, headers and the body as JSON, form or multipart. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> pathParameters;
        final Map<String, String> query;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;

        Request(HttpExchange exchange, Map<String, String> pathParameters, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.pathParameters = pathParameters;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            exchange.getRequestHeaders().forEach((name, values) ->
                    headers.put(name.toLowerCase(), values.isEmpty() ? "" : values.get(0)));
            this.body = body;
            this.contentType = headers.getOrDefault("content-type", "");
        }

        String path(String name) {
            return pathParameters.get(name);
        }

        String query(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        int queryInt(String name, int fallback) {
            try {
                String value = query(name);
                return value == null ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The token of "Authorization: Bearer token", or null without one. */
        String bearer() {
            String authorization = header("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                return null;
            }
            String token = authorization.substring("Bearer ".length()).trim();
            return token.isEmpty() ? null : token;
        }

        /** The first language of Accept-Language, or null. */
        String language() {
            String value = header("Accept-Language");
            if (value == null || value.isEmpty()) {
                return null;
            }
            String first = value.split(",")[0].split(";")[0].trim();
            return first.isEmpty() ? null : first;
        }

        JsonObject json() throws HttpError {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            try {
                JsonElement element = JsonParser.parseString(text);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // Answered below.
            }
            throw new HttpError(400, "bad_request", "The body is not a JSON object");
        }

        /** Form fields (url-encoded) or the text parts of a multipart body. */
        Map<String, String> fields() {
            if (contentType.startsWith("multipart/")) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Part part : parts()) {
                    if (part.fileName == null) {
                        fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                    }
                }
                return fields;
            }
            return parseForm(new String(body, StandardCharsets.ISO_8859_1));
        }

        /** The parts of a multipart body. */
        List<Part> parts() {
            List<Part> parts = new ArrayList<>();
            String boundaryKey = "boundary=";
            int at = contentType.indexOf(boundaryKey);
            if (at < 0) {
                return parts;
            }
            String boundary = contentType.substring(at + boundaryKey.length()).split(";")[0].replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                if (headersStart > body.length || body[start + delimiter.length] == '-') {
                    break;
                }
                int next = indexOf(body, delimiter, headersStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                parts.add(new Part(partHeaders, data));
                start = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        static Map<String, String> parseForm(String text) {
            Map<String, String> fields = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) {
                return fields;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
                fields.putIfAbsent(name, value);
            }
            return fields;
        }
    }

    /** A part of a multipart body: its field name, file name (for a file) and bytes. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String headers, byte[] data) {
            String name = null;
            String fileName = null;
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring("content-type:".length()).trim();
                }
            }
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        private static String attribute(String line, String attribute) {
            for (String piece : line.split(";")) {
                String trimmed = piece.trim();
                if (trimmed.startsWith(attribute + "=")) {
                    return trimmed.substring(attribute.length() + 1).replace("\"", "");
                }
            }
            return null;
        }
    }

    /** A status and a body: JSON text, the bytes of a file, or none (204). */
    static final class Response {
        final int status;
        final String text;
        final byte[] bytes;
        final String contentType;

        private Response(int status, String text, byte[] bytes, String contentType) {
            this.status = status;
            this.text = text;
            this.bytes = bytes;
            this.contentType = contentType;
        }

        /** JSON; the data file's server placeholder in it becomes this server's root url. */
        static Response json(int status, Object body) {
            return new Response(status, GSON.toJson(body), null, "application/json; charset=utf-8");
        }

        static Response ok(Object body) {
            return json(200, body);
        }

        /** {"data": data}: the envelope of most answers. */
        static Response data(Object data) {
            JsonObject envelope = new JsonObject();
            envelope.add("data", GSON.toJsonTree(data));
            return ok(envelope);
        }

        static Response noContent() {
            return new Response(204, null, null, null);
        }

        static Response file(String contentType, byte[] bytes) {
            return new Response(200, null, bytes, contentType);
        }

        static Response error(int status, String error, String description, JsonObject extra) {
            JsonObject body = new JsonObject();
            body.addProperty("code", String.valueOf(status));
            body.addProperty("description", description);
            body.addProperty("error", error);
            if (extra != null) {
                extra.entrySet().forEach(entry -> body.add(entry.getKey(), entry.getValue()));
            }
            return json(status, body);
        }
    }

    /** A refusal: its status, error name and description (and extra fields for the body). */
    static final class HttpError extends Exception {
        final int status;
        final String error;
        final JsonObject extra;

        HttpError(int status, String error, String description) {
            this(status, error, description, null);
        }

        HttpError(int status, String error, String description, JsonObject extra) {
            super(description);
            this.status = status;
            this.error = error;
            this.extra = extra;
        }
    }
}

