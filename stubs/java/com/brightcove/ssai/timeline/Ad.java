package com.brightcove.ssai.timeline;

/**
 * Stand-in for the server-side ad insertion plugin's ad (packages com.brightcove.ssai.*, which no
 * registry here serves): where it starts in the stream, with ads counted, and how long it runs,
 * in milliseconds.
 */
public class Ad {

    private final long absoluteStartPosition;
    private final long duration;

    public Ad(long absoluteStartPosition, long duration) {
        this.absoluteStartPosition = absoluteStartPosition;
        this.duration = duration;
    }

    public long getAbsoluteStartPosition() {
        return absoluteStartPosition;
    }

    public long getDuration() {
        return duration;
    }
}
