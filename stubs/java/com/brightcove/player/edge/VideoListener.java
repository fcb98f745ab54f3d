package com.brightcove.player.edge;

import android.util.Log;

import com.brightcove.player.model.Video;

/**
 * Stand-in for the video player SDK's catalog listener (packages com.brightcove.player.*, which no
 * registry here serves): it receives the video found, or the error message. Unless overridden, an
 * error is only logged.
 */
public abstract class VideoListener {

    public abstract void onVideo(Video video);

    public void onError(String error) {
        Log.e("VideoListener", error);
    }
}
