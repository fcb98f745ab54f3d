package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video player SDK's source (packages com.brightcove.player.*, which no registry
 * here serves): one stream of a video, held as properties: "url", "deliveryType" (a
 * {@link DeliveryType}, or its name) and, when the catalog knows it, "size" in bytes.
 */
public class Source {

    private Map<String, Object> properties;

    public Source(Map<String, Object> properties) {
        this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getUrl() {
        return getStringProperty("url");
    }

    public DeliveryType getDeliveryType() {
        Object value = properties.get("deliveryType");
        if (value instanceof DeliveryType) {
            return (DeliveryType) value;
        }
        if (value instanceof String) {
            try {
                return DeliveryType.valueOf((String) value);
            } catch (IllegalArgumentException e) {
                return DeliveryType.UNKNOWN;
            }
        }
        return DeliveryType.UNKNOWN;
    }

    /** The property under this key when it is a string, null otherwise. */
    public String getStringProperty(String key) {
        Object value = properties.get(key);
        return value instanceof String ? (String) value : null;
    }
}
