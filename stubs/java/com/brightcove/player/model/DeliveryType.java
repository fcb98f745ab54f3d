package com.brightcove.player.model;

/**
 * Stand-in for the video player SDK's delivery types (packages com.brightcove.player.*, which no
 * registry here serves): how a source is streamed.
 */
public enum DeliveryType {
    HLS,
    DASH,
    MP4,
    UNKNOWN
}
