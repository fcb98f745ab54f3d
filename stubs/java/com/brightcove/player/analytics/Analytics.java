package com.brightcove.player.analytics;

/**
 * Stand-in for the video player SDK's analytics of a video view (packages com.brightcove.player.*,
 * which no registry here serves): it holds the source and destination that playback is reported
 * with. The stand-in sends no reports.
 */
public class Analytics {

    private String source;
    private String destination;

    public void setSource(String source) {
        this.source = source;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
