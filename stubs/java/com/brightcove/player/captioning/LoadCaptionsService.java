package com.brightcove.player.captioning;

import android.net.Uri;

/**
 * Stand-in for the video player SDK's caption loader (packages com.brightcove.player.*, which no
 * registry here serves). The player stand-in renders nothing, so loading a caption file only
 * records it as the loaded captions of the video view.
 */
public class LoadCaptionsService {

    private Uri loadedUri;
    private String loadedType;

    public void loadCaptions(Uri uri, String type) {
        loadedUri = uri;
        loadedType = type;
    }
}
