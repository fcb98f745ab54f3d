package com.brightcove.player.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the video player SDK's video (packages com.brightcove.player.*, which no registry
 * here serves): its properties, its sources grouped by delivery type, and its cue points.
 *
 * <p>Properties, as the catalog stand-in sets them from the server's answer: "id", "name",
 * "duration" (milliseconds, -1 for a live stream), "stillImageUri" and "thumbnail" ({@link URI}),
 * "customFields" (a map), "captionSources" (a list of android.util.Pair of the caption's Uri and
 * its {@code BrightcoveCaptionFormat}), "offlinePlaybackAllowed" and "drm". The offline catalog
 * sets "offlineCopy" on the videos it has downloaded.
 */
public class Video {

    /** Property keys. */
    public static final class Fields {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DURATION = "duration";
        public static final String STILL_IMAGE_URI = "stillImageUri";
        public static final String THUMBNAIL = "thumbnail";
        public static final String CUSTOM_FIELDS = "customFields";
        public static final String CAPTION_SOURCES = "captionSources";
        public static final String OFFLINE_PLAYBACK_ALLOWED = "offlinePlaybackAllowed";
        public static final String DRM = "drm";
        public static final String OFFLINE_COPY = "offlineCopy";
        public static final String OWNED = "owned";
        public static final String RENTED = "rented";
        public static final String LICENSE_EXPIRY_DATE = "licenseExpiryDate";

        private Fields() {
        }
    }

    private Map<String, Object> properties;
    private Map<DeliveryType, SourceCollection> sourceCollectionMap;
    private List<CuePoint> cuePoints;

    public Video(Map<String, Object> properties, Set<SourceCollection> sourceCollections,
            List<CuePoint> cuePoints) {
        this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
        this.sourceCollectionMap = new EnumMap<>(DeliveryType.class);
        if (sourceCollections != null) {
            for (SourceCollection collection : sourceCollections) {
                DeliveryType type = collection.getDeliveryType();
                sourceCollectionMap.put(type == null ? DeliveryType.UNKNOWN : type, collection);
            }
        }
        this.cuePoints = cuePoints == null ? new ArrayList<>() : new ArrayList<>(cuePoints);
    }

    /** A video with one source at the url; its id is the url. */
    public static Video createVideo(String url, DeliveryType deliveryType) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Fields.ID, url);
        Map<String, Object> sourceProperties = new HashMap<>();
        sourceProperties.put("url", url);
        sourceProperties.put("deliveryType", deliveryType);
        SourceCollection collection = new SourceCollection(
                Collections.singleton(new Source(sourceProperties)), deliveryType);
        return new Video(properties, Collections.singleton(collection), null);
    }

    /** The delivery type that the url's extension names (its query and fragment aside). */
    public static DeliveryType detectDeliveryType(String url) {
        String path = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int end = path.length();
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        if (path.endsWith(".m3u8")) {
            return DeliveryType.HLS;
        }
        if (path.endsWith(".mpd")) {
            return DeliveryType.DASH;
        }
        if (path.endsWith(".mp4")) {
            return DeliveryType.MP4;
        }
        return DeliveryType.UNKNOWN;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<DeliveryType, SourceCollection> getSourceCollections() {
        return sourceCollectionMap;
    }

    public List<CuePoint> getCuePoints() {
        return cuePoints;
    }

    public String getId() {
        Object id = properties.get(Fields.ID);
        return id == null ? null : id.toString();
    }

    public String getName() {
        Object name = properties.get(Fields.NAME);
        return name == null ? null : name.toString();
    }

    /** In milliseconds; -1 when the video has none (a live stream). */
    public int getDuration() {
        Object duration = properties.get(Fields.DURATION);
        return duration instanceof Number ? ((Number) duration).intValue() : -1;
    }

    public URI getStillImageUri() {
        Object uri = properties.get(Fields.STILL_IMAGE_URI);
        if (uri instanceof URI) {
            return (URI) uri;
        }
        return uri == null ? null : URI.create(uri.toString());
    }

    public boolean isOfflinePlaybackAllowed() {
        return !Boolean.FALSE.equals(properties.get(Fields.OFFLINE_PLAYBACK_ALLOWED));
    }

    /** True unless the catalog marked the video's sources as needing a licence. */
    public boolean isClearContent() {
        return !Boolean.TRUE.equals(properties.get(Fields.DRM));
    }

    public boolean isOfflineCopy() {
        return Boolean.TRUE.equals(properties.get(Fields.OFFLINE_COPY));
    }

    public boolean isOwned() {
        return Boolean.TRUE.equals(properties.get(Fields.OWNED));
    }

    public boolean isRented() {
        return Boolean.TRUE.equals(properties.get(Fields.RENTED));
    }

    public Date getLicenseExpiryDate() {
        Object date = properties.get(Fields.LICENSE_EXPIRY_DATE);
        return date instanceof Date ? (Date) date : null;
    }
}
