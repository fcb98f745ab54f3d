package com.brightcove.player.display;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Stand-in for the video player SDK's display component (packages com.brightcove.player.*, which no
 * registry here serves). The video view stand-in renders nothing, so there is no ExoPlayer behind
 * it: {@link #getExoPlayer()} gives null, and callers then skip speed changes and the release.
 */
public class ExoPlayerVideoDisplayComponent {

    public ExoPlayer getExoPlayer() {
        return null;
    }
}
