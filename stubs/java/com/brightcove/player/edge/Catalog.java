package com.brightcove.player.edge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video player SDK's catalog (packages com.brightcove.player.*, which no registry
 * here serves): it fetches a video's description over HTTP from the server stand-in and builds
 * the {@link Video} from the answer. The request runs on a background thread, and the listener is
 * called on the main looper.
 *
 * <p>The server is a setting, never a fixed host: {@link #setBaseUrl(String)}, else the system
 * property {@code catalog.baseUrl}. With neither, every lookup ends in the error callback.
 *
 * <p>The request:
 * <pre>
 * GET {base}/accounts/{accountId}/videos/{videoId}[?{query parameters of the HttpRequestConfig}]
 * Policy-Key: {policyKey}
 * </pre>
 * A 2xx answer is the video as JSON; only "id" is required (the requested id stands in when it is
 * missing):
 * <pre>
 * {
 *   "id": "1001",
 *   "name": "Title",
 *   "duration": 596000,                       milliseconds; -1 or absent for a live stream
 *   "poster": "http://127.0.0.1:8080/1001/poster.png",
 *   "thumbnail": "http://127.0.0.1:8080/1001/thumbnail.png",
 *   "offlinePlaybackAllowed": true,           default true
 *   "drm": false,                             default false; true: the sources need a licence
 *   "sources": [
 *     {"url": "http://127.0.0.1:8080/1001/master.m3u8", "deliveryType": "HLS"},
 *     {"url": "http://127.0.0.1:8080/1001/video.mp4", "deliveryType": "MP4", "size": 1048576}
 *   ],                                        deliveryType HLS, DASH or MP4, else taken from the
 *                                             url's extension; size in bytes, for downloads
 *   "captions": [
 *     {"url": "http://127.0.0.1:8080/1001/en.vtt", "language": "en", "label": "English",
 *      "type": "text/vtt", "default": true}
 *   ],
 *   "customFields": {"genre": "drama"}
 * }
 * </pre>
 * Any other status (404 for an unknown id) ends in {@link VideoListener#onError(String)}, with
 * the answer's "error" string when it is JSON that has one, else "HTTP " and the status code.
 */
public class Catalog {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Catalog");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile String baseUrl;

    private final String accountId;
    private final String policyKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Catalog(String accountId, String policyKey) {
        this.accountId = accountId;
        this.policyKey = policyKey;
    }

    /** Points every catalog at the server stand-in, e.g. "http://127.0.0.1:8080/catalog". */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    private static String getBaseUrl() {
        String url = baseUrl;
        return url != null ? url : System.getProperty("catalog.baseUrl");
    }

    public void findVideoByID(String videoId, VideoListener listener) {
        findVideoByID(videoId, null, listener);
    }

    public void findVideoByID(String videoId, HttpRequestConfig httpRequestConfig, VideoListener listener) {
        String base = getBaseUrl();
        if (base == null || base.isEmpty()) {
            mainHandler.post(() -> listener.onError("No catalog server is set"));
            return;
        }
        String url = videoUrl(base, videoId, httpRequestConfig);
        EXECUTOR.execute(() -> {
            try {
                Video video = fetch(url, videoId);
                mainHandler.post(() -> listener.onVideo(video));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> listener.onError(message));
            }
        });
    }

    private String videoUrl(String base, String videoId, HttpRequestConfig httpRequestConfig) {
        StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base)
                .append("/accounts/").append(Uri.encode(accountId == null ? "" : accountId))
                .append("/videos/").append(Uri.encode(videoId == null ? "" : videoId));
        if (httpRequestConfig != null) {
            char separator = '?';
            for (Map.Entry<String, String> parameter : httpRequestConfig.getQueryParameters().entrySet()) {
                url.append(separator).append(parameter.getKey()).append('=').append(parameter.getValue());
                separator = '&';
            }
        }
        return url.toString();
    }

    private Video fetch(String url, String videoId) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Accept", "application/json");
            if (policyKey != null) {
                connection.setRequestProperty("Policy-Key", policyKey);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(errorMessage(status, read(connection.getErrorStream())));
            }
            return toVideo(new JSONObject(read(connection.getInputStream())), videoId);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String errorMessage(int status, String body) {
        try {
            String error = new JSONObject(body).optString("error", "");
            if (!error.isEmpty()) {
                return error;
            }
        } catch (JSONException e) {
            // Not JSON: the status code alone.
        }
        return "HTTP " + status;
    }

    private static Video toVideo(JSONObject json, String requestedId) throws JSONException {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Video.Fields.ID, json.optString("id", requestedId));
        if (json.has("name")) {
            properties.put(Video.Fields.NAME, json.getString("name"));
        }
        properties.put(Video.Fields.DURATION, json.optInt("duration", -1));
        if (json.has("poster")) {
            properties.put(Video.Fields.STILL_IMAGE_URI, URI.create(json.getString("poster")));
        }
        if (json.has("thumbnail")) {
            properties.put(Video.Fields.THUMBNAIL, URI.create(json.getString("thumbnail")));
        }
        properties.put(Video.Fields.OFFLINE_PLAYBACK_ALLOWED, json.optBoolean("offlinePlaybackAllowed", true));
        properties.put(Video.Fields.DRM, json.optBoolean("drm", false));

        Map<String, String> customFields = new HashMap<>();
        JSONObject customJson = json.optJSONObject("customFields");
        if (customJson != null) {
            for (Iterator<String> keys = customJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                customFields.put(key, customJson.optString(key));
            }
        }
        properties.put(Video.Fields.CUSTOM_FIELDS, customFields);

        List<Pair<Uri, BrightcoveCaptionFormat>> captions = new ArrayList<>();
        JSONArray captionsJson = json.optJSONArray("captions");
        for (int i = 0; captionsJson != null && i < captionsJson.length(); i++) {
            JSONObject caption = captionsJson.getJSONObject(i);
            BrightcoveCaptionFormat format = BrightcoveCaptionFormat.builder()
                    .type(caption.optString("type", "text/vtt"))
                    .language(caption.optString("language", ""))
                    .label(caption.optString("label", ""))
                    .isDefault(caption.optBoolean("default", false))
                    .build();
            captions.add(Pair.create(Uri.parse(caption.getString("url")), format));
        }
        properties.put(Video.Fields.CAPTION_SOURCES, captions);

        Map<DeliveryType, Set<Source>> sourcesByType = new EnumMap<>(DeliveryType.class);
        JSONArray sourcesJson = json.optJSONArray("sources");
        for (int i = 0; sourcesJson != null && i < sourcesJson.length(); i++) {
            JSONObject sourceJson = sourcesJson.getJSONObject(i);
            String url = sourceJson.getString("url");
            DeliveryType type = Video.detectDeliveryType(url);
            if (sourceJson.has("deliveryType")) {
                try {
                    type = DeliveryType.valueOf(sourceJson.getString("deliveryType"));
                } catch (IllegalArgumentException e) {
                    // Unknown name: the url's extension decides.
                }
            }
            Map<String, Object> sourceProperties = new HashMap<>();
            sourceProperties.put("url", url);
            sourceProperties.put("deliveryType", type);
            if (sourceJson.has("size")) {
                sourceProperties.put("size", sourceJson.getLong("size"));
            }
            sourcesByType.computeIfAbsent(type, key -> new LinkedHashSet<>()).add(new Source(sourceProperties));
        }
        Set<SourceCollection> collections = new LinkedHashSet<>();
        for (Map.Entry<DeliveryType, Set<Source>> entry : sourcesByType.entrySet()) {
            collections.add(new SourceCollection(entry.getValue(), entry.getKey()));
        }
        return new Video(properties, collections, null);
    }
}
