package com.brightcove.player.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the video player SDK's request configuration (packages com.brightcove.player.*,
 * which no registry here serves): query parameters that the catalog adds to its requests. Values
 * are sent as given, so callers encode them.
 */
public class HttpRequestConfig {

    private final Map<String, String> queryParameters;

    private HttpRequestConfig(Map<String, String> queryParameters) {
        this.queryParameters = Collections.unmodifiableMap(new LinkedHashMap<>(queryParameters));
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public static class Builder {

        private final Map<String, String> queryParameters = new LinkedHashMap<>();

        public Builder addQueryParameter(String name, String value) {
            queryParameters.put(name, value);
            return this;
        }

        public HttpRequestConfig build() {
            return new HttpRequestConfig(queryParameters);
        }
    }
}
