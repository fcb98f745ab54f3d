package com.brightcove.cast.controller;

import android.content.Context;

import com.brightcove.cast.util.CastMediaUtil;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.mediacontroller.MediaControllerConfig;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video player SDK's cast media manager (packages com.brightcove.cast.*, which no
 * registry here serves). It follows the video that the emitter's "setSource" events set, and
 * loading media hands it to the cast session. There is no cast device here, so loading only
 * emits "setMediaInfo" (mediaInfo, position) on the emitter.
 */
public class BrightcoveCastMediaManager {

    private final EventEmitter eventEmitter;
    private Video currentVideo;
    private Source currentSource;

    public BrightcoveCastMediaManager(Context context, EventEmitter eventEmitter,
            MediaControllerConfig mediaControllerConfig) {
        this.eventEmitter = eventEmitter;
        eventEmitter.on("setSource", event -> {
            currentVideo = event.getProperty("video", Video.class);
            currentSource = event.getProperty("source", Source.class);
        });
    }

    /** Loads the current video; nothing happens before a source is set. */
    public void loadMediaInfo() {
        if (currentVideo == null || currentSource == null) {
            return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (currentVideo.getName() != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, currentVideo.getName());
        }
        loadMediaInfo(CastMediaUtil.toMediaInfo(currentVideo, currentSource, metadata, null));
    }

    public void loadMediaInfo(MediaInfo mediaInfo) {
        loadMediaInfo(mediaInfo, 0L);
    }

    public void loadMediaInfo(MediaInfo mediaInfo, long position) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("mediaInfo", mediaInfo);
        properties.put("position", position);
        eventEmitter.emit("setMediaInfo", properties);
    }
}
