package com.brightcove.player.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the video player SDK's source collection (packages com.brightcove.player.*, which no
 * registry here serves): the sources of a video that share a delivery type.
 */
public class SourceCollection {

    private Set<Source> sources;
    private DeliveryType deliveryType;

    public SourceCollection(Set<Source> sources, DeliveryType deliveryType) {
        this.sources = sources == null ? new LinkedHashSet<>() : new LinkedHashSet<>(sources);
        this.deliveryType = deliveryType;
    }

    public Set<Source> getSources() {
        return sources;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }
}
