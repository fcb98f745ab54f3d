package com.brightcove.player.controller;

import android.app.AlertDialog;

import com.brightcove.player.view.BaseVideoView;

import java.util.Collections;

/**
 * Stand-in for the video player SDK's audio-tracks controller (packages com.brightcove.player.*,
 * which no registry here serves): it shows an audio-tracks dialog whose OK emits
 * "audioTracksDialogOk" on the view's emitter.
 */
public class AudioTracksController {

    private final BaseVideoView videoView;

    public AudioTracksController(BaseVideoView videoView) {
        this.videoView = videoView;
    }

    public void showAudioTracksDialog() {
        new AlertDialog.Builder(videoView.getContext())
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        videoView.getEventEmitter().emit("audioTracksDialogOk", Collections.emptyMap()))
                .show();
    }
}
