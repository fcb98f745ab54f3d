package com.brightcove.player.controller;

import android.app.AlertDialog;
import android.view.View;

import com.brightcove.player.captioning.LoadCaptionsService;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the video player SDK's closed-captioning controller (packages
 * com.brightcove.player.*, which no registry here serves): it tells whether a video has captions,
 * keeps whether captioning is on (showing or hiding the view's captions area), and shows a
 * captions dialog whose OK emits "captionsDialogOk" on the view's emitter.
 */
public class ClosedCaptioningController {

    private final BaseVideoView videoView;
    private final LoadCaptionsService loadCaptionsService = new LoadCaptionsService();
    private boolean captioningEnabled;

    public ClosedCaptioningController(BaseVideoView videoView) {
        this.videoView = videoView;
    }

    public boolean checkIfCaptionsExist(Video video) {
        if (video == null) {
            return false;
        }
        Object captions = video.getProperties().get(Video.Fields.CAPTION_SOURCES);
        return captions instanceof List && !((List<?>) captions).isEmpty();
    }

    public boolean isCaptioningEnabled() {
        return captioningEnabled;
    }

    public void saveClosedCaptioningState(boolean enabled) {
        captioningEnabled = enabled;
        videoView.getClosedCaptioningView().setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public LoadCaptionsService getLoadCaptionsService() {
        return loadCaptionsService;
    }

    public void showCaptionsDialog() {
        new AlertDialog.Builder(videoView.getContext())
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        videoView.getEventEmitter().emit("captionsDialogOk", Collections.emptyMap()))
                .show();
    }
}
