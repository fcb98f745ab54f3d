package com.brightcove.cast;

import android.content.Context;
import android.view.Menu;

import com.brightcove.cast.controller.BrightcoveCastMediaManager;
import com.brightcove.cast.model.BrightcoveCastCustomData;
import com.brightcove.player.event.EventEmitter;
import com.google.android.gms.cast.MediaInfo;

/**
 * Stand-in for the video player SDK's cast component (packages com.brightcove.cast.*, which no
 * registry here serves). A device is not rebuilt here: no cast session is ever available, and the
 * menu gets no route button. Media to load goes through the media manager when it has one, else
 * the emitter gets "setMediaInfo" (mediaInfo, position).
 */
public class GoogleCastComponent {

    private final BrightcoveCastMediaManager mediaManager;
    private BrightcoveCastCustomData customData;
    private boolean autoPlay;

    private GoogleCastComponent(Builder builder) {
        mediaManager = builder.mediaManager != null ? builder.mediaManager
                : new BrightcoveCastMediaManager(builder.context, builder.eventEmitter, null);
        customData = builder.customData;
    }

    /** No cast device is ever connected here. */
    public static void setUpMediaRouteButton(Context context, Menu menu) {
    }

    public boolean isSessionAvailable() {
        return false;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public BrightcoveCastCustomData getCustomData() {
        return customData;
    }

    public void setCustomData(BrightcoveCastCustomData customData) {
        this.customData = customData;
    }

    public void loadMediaInfo(MediaInfo mediaInfo, long position) {
        mediaManager.loadMediaInfo(mediaInfo, position);
    }

    public static class Builder {

        private final EventEmitter eventEmitter;
        private final Context context;
        private BrightcoveCastMediaManager mediaManager;
        private BrightcoveCastCustomData customData;
        private boolean queuingSupported;
        private boolean customDataEnabled;

        public Builder(EventEmitter eventEmitter, Context context) {
            this.eventEmitter = eventEmitter;
            this.context = context;
        }

        public Builder setQueuingSupported(boolean queuingSupported) {
            this.queuingSupported = queuingSupported;
            return this;
        }

        public Builder setEnableCustomData(boolean customDataEnabled) {
            this.customDataEnabled = customDataEnabled;
            return this;
        }

        public Builder setBrightcoveCastMediaManager(BrightcoveCastMediaManager mediaManager) {
            this.mediaManager = mediaManager;
            return this;
        }

        public Builder setCustomData(BrightcoveCastCustomData customData) {
            this.customData = customData;
            return this;
        }

        public GoogleCastComponent build() {
            return new GoogleCastComponent(this);
        }
    }
}
