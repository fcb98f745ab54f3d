package com.brightcove.player.controller;

/**
 * Stand-in for the video player SDK's playback controller (packages com.brightcove.player.*, which
 * no registry here serves): it holds whether ads are disabled, for instance while seeking to a
 * resume point.
 */
public class PlaybackController {

    private boolean adsDisabled;

    public void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }
}
