package com.brightcove.player.offline;

import android.os.Bundle;

import com.brightcove.player.model.Video;
import com.brightcove.player.network.DownloadStatus;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the video player SDK's downloadable media (packages com.brightcove.player.*, which
 * no registry here serves): what downloads a video, and the listeners it reports to.
 */
public interface MediaDownloadable {

    /**
     * The key, in the media formats bundle, of the urls (an ArrayList of String) of the video's
     * downloadable sources, the preferred one first.
     */
    String SOURCE_URLS = "sourceUrls";

    /** Starts downloading the video from the first source url of the bundle (or its preferred source). */
    void downloadVideo(Video video, Bundle mediaFormats);

    /** Told of each change of a download. */
    interface DownloadEventListener {

        void onDownloadRequested(Video video);

        void onDownloadStarted(Video video, long estimatedSize, Map<String, Serializable> mediaProperties);

        void onDownloadProgress(Video video, DownloadStatus status);

        void onDownloadPaused(Video video, DownloadStatus status);

        void onDownloadCompleted(Video video, DownloadStatus status);

        void onDownloadCanceled(Video video);

        void onDownloadDeleted(Video video);

        void onDownloadFailed(Video video, DownloadStatus status);
    }

    /** Receives the downloadable media formats of a video, to download it with. */
    interface MediaFormatListener {

        void onResult(MediaDownloadable mediaDownloadable, Bundle mediaFormats);
    }

    /** Receives a video's estimated download size in bytes, -1 when unknown. */
    interface VideoSizeListener {

        void onVideoSizeEstimated(long size);
    }
}
