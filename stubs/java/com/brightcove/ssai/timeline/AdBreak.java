package com.brightcove.ssai.timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server-side ad insertion plugin's ad break (packages com.brightcove.ssai.*,
 * which no registry here serves): ads played one after another.
 */
public class AdBreak {

    private final List<Ad> ads;

    public AdBreak(List<Ad> ads) {
        this.ads = new ArrayList<>(ads);
    }

    public List<Ad> getAds() {
        return ads;
    }
}
