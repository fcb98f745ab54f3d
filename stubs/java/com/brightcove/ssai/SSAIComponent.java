package com.brightcove.ssai;

import android.content.Context;
import android.view.ViewGroup;

import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.timeline.Timeline;

import java.util.Collections;

/**
 * Stand-in for the server-side ad insertion plugin (packages com.brightcove.ssai.*, which no
 * registry here serves). An ad service is not rebuilt here: a video comes back with no ads
 * stitched in, so the plugin emits "adDataReady" with a timeline of no ad pods
 * ("vmapTimeline") and hands the video to the view.
 */
public class SSAIComponent {

    private final BaseVideoView videoView;
    private ViewGroup companionContainer;

    public SSAIComponent(Context context, BaseVideoView videoView) {
        this.videoView = videoView;
    }

    /** Where companion ads would show; there are none. */
    public void addCompanionContainer(ViewGroup companionContainer) {
        this.companionContainer = companionContainer;
    }

    public void processVideo(Video video) {
        Timeline timeline = new Timeline(video.getDuration(), Collections.emptyList());
        videoView.getEventEmitter().emit("adDataReady", Collections.singletonMap("vmapTimeline", timeline));
        videoView.add(video);
    }
}
