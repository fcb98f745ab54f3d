package com.brightcove.player.util;

import com.brightcove.player.model.Video;

/**
 * Stand-in for the video player SDK's video utilities (packages com.brightcove.player.*, which no
 * registry here serves).
 */
public final class VideoUtil {

    /** The video's property that holds its forensic watermarking token. */
    public static final String WATERMARKING_TOKEN = "watermarkingToken";

    private VideoUtil() {
    }

    /** Sets the token on the video; an empty or null token changes nothing. */
    public static void addWatermarkingToken(Video video, String token) {
        if (video != null && token != null && !token.isEmpty()) {
            video.getProperties().put(WATERMARKING_TOKEN, token);
        }
    }
}
