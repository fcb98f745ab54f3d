package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video player SDK's cue point (packages com.brightcove.player.*, which no
 * registry here serves): a marked position of a video, in milliseconds, with its type and
 * properties. The catalog stand-in reads none, so videos carry them only when built from stored
 * data.
 */
public class CuePoint {

    private int position;
    private String type;
    private Map<String, Object> properties;

    public CuePoint(int position, String type, Map<String, Object> properties) {
        this.position = position;
        this.type = type;
        this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
    }
}
