package com.brightcove.cast.util;

import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import org.json.JSONObject;

/**
 * Stand-in for the video player SDK's cast utilities (packages com.brightcove.cast.*, which no
 * registry here serves): it describes a video's source for a cast receiver.
 */
public final class CastMediaUtil {

    private CastMediaUtil() {
    }

    /** Buffered when the video has a duration, live otherwise; the content type follows the source. */
    public static MediaInfo toMediaInfo(Video video, Source source, MediaMetadata metadata, JSONObject customData) {
        int duration = video.getDuration();
        MediaInfo.Builder builder = new MediaInfo.Builder(source.getUrl())
                .setContentUrl(source.getUrl())
                .setStreamType(duration > 0 ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(contentType(source))
                .setMetadata(metadata)
                .setCustomData(customData);
        if (duration > 0) {
            builder.setStreamDuration(duration);
        }
        return builder.build();
    }

    private static String contentType(Source source) {
        switch (source.getDeliveryType()) {
            case HLS:
                return "application/x-mpegURL";
            case DASH:
                return "application/dash+xml";
            case MP4:
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }
}
