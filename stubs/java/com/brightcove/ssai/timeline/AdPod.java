package com.brightcove.ssai.timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server-side ad insertion plugin's ad pod (packages com.brightcove.ssai.*, which
 * no registry here serves): the ad breaks played at one point of the content.
 */
public class AdPod {

    private final List<AdBreak> adBreakList;

    public AdPod(List<AdBreak> adBreakList) {
        this.adBreakList = new ArrayList<>(adBreakList);
    }

    public List<AdBreak> getAdBreakList() {
        return adBreakList;
    }

    /** The ad playing at the absolute position, or null. */
    public Ad getAdAt(long absolutePosition) {
        for (AdBreak adBreak : adBreakList) {
            for (Ad ad : adBreak.getAds()) {
                if (absolutePosition >= ad.getAbsoluteStartPosition()
                        && absolutePosition < ad.getAbsoluteStartPosition() + ad.getDuration()) {
                    return ad;
                }
            }
        }
        return null;
    }

    long getAbsoluteStartPosition() {
        long start = Long.MAX_VALUE;
        for (AdBreak adBreak : adBreakList) {
            for (Ad ad : adBreak.getAds()) {
                start = Math.min(start, ad.getAbsoluteStartPosition());
            }
        }
        return start;
    }

    long getDuration() {
        long duration = 0;
        for (AdBreak adBreak : adBreakList) {
            for (Ad ad : adBreak.getAds()) {
                duration += ad.getDuration();
            }
        }
        return duration;
    }
}
