package com.brightcove.ssai.timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server-side ad insertion plugin's timeline (packages com.brightcove.ssai.*,
 * which no registry here serves): the content's length and the ad pods stitched into the stream,
 * with the conversion from stream positions (ads counted) to content positions (ads left out).
 * Positions are in milliseconds.
 */
public class Timeline {

    private final long contentLength;
    private final List<AdPod> adPods;

    public Timeline(long contentLength, List<AdPod> adPods) {
        this.contentLength = contentLength;
        this.adPods = new ArrayList<>(adPods);
    }

    public long getContentLength() {
        return contentLength;
    }

    public List<AdPod> getAdPods() {
        return adPods;
    }

    /** The content position of each ad pod. */
    public List<Long> getAdMarkerPositions() {
        List<Long> positions = new ArrayList<>();
        for (AdPod adPod : adPods) {
            positions.add(getContentPlayheadPosition(adPod.getAbsoluteStartPosition()));
        }
        return positions;
    }

    /** The stream position less the ads played before it (an ad in progress counts up to its start). */
    public long getContentPlayheadPosition(long absolutePosition) {
        long position = absolutePosition;
        for (AdPod adPod : adPods) {
            long start = adPod.getAbsoluteStartPosition();
            if (start < absolutePosition) {
                position -= Math.min(adPod.getDuration(), absolutePosition - start);
            }
        }
        return position;
    }

    public boolean isPlayingAd(long absolutePosition) {
        return getAdPodAt(absolutePosition) != null;
    }

    /** The ad pod playing at the stream position, or null. */
    public AdPod getAdPodAt(long absolutePosition) {
        for (AdPod adPod : adPods) {
            if (adPod.getAdAt(absolutePosition) != null) {
                return adPod;
            }
        }
        return null;
    }
}
