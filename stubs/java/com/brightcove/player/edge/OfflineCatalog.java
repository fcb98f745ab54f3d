package com.brightcove.player.edge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.exception.InvalidDownloadPathException;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.DownloadStatus;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.offline.ExternalFileCreator;
import com.brightcove.player.offline.MediaDownloadable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the video player SDK's offline catalog (packages com.brightcove.player.*, which no
 * registry here serves): a download manager that transfers no bytes. It keeps the download
 * requests of an account, with their status and estimated size, and tells the registered
 * download listeners of every change. Catalogs of the same account and downloads folder share
 * these, within the process. Everything runs on the main looper.
 *
 * <ul>
 * <li>A download is requested (PENDING, or failed with ERROR_INSUFFICIENT_SPACE when the
 * downloads folder has less room than its size), starts one step later (DOWNLOADING), then gains
 * 10% a step, one step a second, until it is COMPLETE; after that
 * {@link #findOfflineVideoById} gives it, as an offline copy.</li>
 * <li>Pause (PAUSED), resume (DOWNLOADING again) and delete (removed: canceled before it
 * completed, deleted after) change that status.</li>
 * <li>A video's size is that of the source it downloads, as the catalog's answer gave it; -1 when
 * unknown.</li>
 * <li>There is no licence server: every purchase or rental licence request is refused with an
 * "odrmLicenseError" event (video, errorMessage) to the listener given.</li>
 * </ul>
 */
public class OfflineCatalog implements MediaDownloadable {

    private static final long STEP_MILLISECONDS = 1000;
    private static final double STEP_PERCENT = 10;

    private static final class Download {
        final Video video;
        final String url;
        final long size;
        int code = DownloadStatus.STATUS_PENDING;
        int reason;
        double progress;
        Runnable step;

        Download(Video video, String url, long size) {
            this.video = video;
            this.url = url;
            this.size = size;
        }

        DownloadStatus status() {
            long bytes = size > 0 ? (long) (size * progress / 100) : 0;
            return new DownloadStatus(code, reason, bytes, size, progress);
        }
    }

    private static final class Store {
        final Map<String, Download> downloads = new LinkedHashMap<>();
        final List<DownloadEventListener> listeners = new ArrayList<>();
    }

    private static final Map<String, Store> STORES = new HashMap<>();

    private final File downloadsFolder;
    private final Store store;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OfflineCatalog(Context context, String accountId, ExternalFileCreator fileCreator)
            throws InvalidDownloadPathException {
        this.downloadsFolder = fileCreator.getDownloadsFolder(context);
        String key = downloadsFolder.getAbsolutePath() + "|" + accountId;
        synchronized (STORES) {
            Store existing = STORES.get(key);
            if (existing == null) {
                existing = new Store();
                STORES.put(key, existing);
            }
            store = existing;
        }
    }

    public void addDownloadEventListener(DownloadEventListener listener) {
        if (!store.listeners.contains(listener)) {
            store.listeners.add(listener);
        }
    }

    public void removeDownloadEventListener(DownloadEventListener listener) {
        store.listeners.remove(listener);
    }

    private List<DownloadEventListener> listeners() {
        return new ArrayList<>(store.listeners);
    }

    /** The video's downloaded copy, or null when it has no completed download. */
    public void findOfflineVideoById(String videoId, OfflineCallback<Video> callback) {
        Download download = store.downloads.get(videoId);
        if (download == null || download.code != DownloadStatus.STATUS_COMPLETE) {
            callback.onSuccess(null);
            return;
        }
        Video copy = new Video(download.video.getProperties(),
                new LinkedHashSet<>(download.video.getSourceCollections().values()),
                download.video.getCuePoints());
        copy.getProperties().put(Video.Fields.OFFLINE_COPY, true);
        callback.onSuccess(copy);
    }

    /** A video with no download is not queued, with no progress (-1). */
    public void getVideoDownloadStatus(Video video, OfflineCallback<DownloadStatus> callback) {
        Download download = video == null ? null : store.downloads.get(video.getId());
        callback.onSuccess(download != null ? download.status()
                : new DownloadStatus(DownloadStatus.STATUS_NOT_QUEUED, 0, 0, -1, -1));
    }

    public void estimateSize(Video video, VideoSizeListener listener) {
        Source source = downloadSource(video, null);
        listener.onVideoSizeEstimated(source == null ? -1 : sizeOf(source));
    }

    /** The urls of the video's downloadable sources, preferred first, under {@link #SOURCE_URLS}. */
    public void getMediaFormatTracksAvailable(Video video, MediaFormatListener listener) {
        ArrayList<String> urls = new ArrayList<>();
        Source preferred = downloadSource(video, null);
        if (preferred != null) {
            urls.add(preferred.getUrl());
        }
        for (SourceCollection collection : video.getSourceCollections().values()) {
            for (Source source : collection.getSources()) {
                if (source.getUrl() != null && !urls.contains(source.getUrl())) {
                    urls.add(source.getUrl());
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SOURCE_URLS, urls);
        listener.onResult(this, bundle);
    }

    @Override
    public void downloadVideo(Video video, Bundle mediaFormats) {
        Download existing = store.downloads.get(video.getId());
        if (existing != null && existing.code != DownloadStatus.ERROR_INSUFFICIENT_SPACE
                && existing.code != DownloadStatus.ERROR_UNKNOWN) {
            return;
        }
        ArrayList<String> urls = mediaFormats == null ? null : mediaFormats.getStringArrayList(SOURCE_URLS);
        Source source = downloadSource(video, urls == null || urls.isEmpty() ? null : urls.get(0));
        Download download = new Download(video, source == null ? null : source.getUrl(),
                source == null ? -1 : sizeOf(source));
        store.downloads.put(video.getId(), download);
        if (source == null) {
            fail(download, DownloadStatus.ERROR_UNKNOWN);
        } else if (download.size > 0 && downloadsFolder.getUsableSpace() < download.size) {
            fail(download, DownloadStatus.ERROR_INSUFFICIENT_SPACE);
        } else {
            for (DownloadEventListener listener : listeners()) {
                listener.onDownloadRequested(video);
            }
            schedule(download);
        }
    }

    private void fail(Download download, int error) {
        download.code = error;
        download.reason = error;
        DownloadStatus status = download.status();
        for (DownloadEventListener listener : listeners()) {
            listener.onDownloadFailed(download.video, status);
        }
    }

    private void schedule(Download download) {
        download.step = () -> step(download);
        handler.postDelayed(download.step, STEP_MILLISECONDS);
    }

    private void step(Download download) {
        download.step = null;
        if (store.downloads.get(download.video.getId()) != download) {
            return;
        }
        if (download.code == DownloadStatus.STATUS_PENDING) {
            download.code = DownloadStatus.STATUS_DOWNLOADING;
            HashMap<String, Serializable> mediaProperties = new HashMap<>();
            mediaProperties.put("renditionMimeType", mimeType(Video.detectDeliveryType(download.url)));
            for (DownloadEventListener listener : listeners()) {
                listener.onDownloadStarted(download.video, download.size, mediaProperties);
            }
            schedule(download);
        } else if (download.code == DownloadStatus.STATUS_DOWNLOADING) {
            download.progress = Math.min(100, download.progress + STEP_PERCENT);
            if (download.progress >= 100) {
                download.code = DownloadStatus.STATUS_COMPLETE;
                DownloadStatus status = download.status();
                for (DownloadEventListener listener : listeners()) {
                    listener.onDownloadCompleted(download.video, status);
                }
            } else {
                DownloadStatus status = download.status();
                for (DownloadEventListener listener : listeners()) {
                    listener.onDownloadProgress(download.video, status);
                }
                schedule(download);
            }
        }
    }

    private void cancelStep(Download download) {
        if (download.step != null) {
            handler.removeCallbacks(download.step);
            download.step = null;
        }
    }

    /** Succeeds with the new status code while the download is pending or under way. */
    public void requestPause(Video video, OfflineCallback<Integer> callback) {
        Download download = video == null ? null : store.downloads.get(video.getId());
        if (download == null || (download.code != DownloadStatus.STATUS_PENDING
                && download.code != DownloadStatus.STATUS_DOWNLOADING)) {
            callback.onFailure(new IllegalStateException("No download under way for this video"));
            return;
        }
        cancelStep(download);
        download.code = DownloadStatus.STATUS_PAUSED;
        callback.onSuccess(download.code);
        DownloadStatus status = download.status();
        for (DownloadEventListener listener : listeners()) {
            listener.onDownloadPaused(download.video, status);
        }
    }

    /** Succeeds with the new status code when the download was paused. */
    public void requestResume(Video video, OfflineCallback<Integer> callback) {
        Download download = video == null ? null : store.downloads.get(video.getId());
        if (download == null || download.code != DownloadStatus.STATUS_PAUSED) {
            callback.onFailure(new IllegalStateException("No paused download for this video"));
            return;
        }
        download.code = DownloadStatus.STATUS_DOWNLOADING;
        schedule(download);
        callback.onSuccess(download.code);
        DownloadStatus status = download.status();
        for (DownloadEventListener listener : listeners()) {
            listener.onDownloadProgress(download.video, status);
        }
    }

    /** Succeeds with true when the video had a download, which is then removed. */
    public void requestDelete(Video video, OfflineCallback<Boolean> callback) {
        Download download = video == null ? null : store.downloads.remove(video.getId());
        if (download == null) {
            callback.onSuccess(false);
            return;
        }
        cancelStep(download);
        callback.onSuccess(true);
        for (DownloadEventListener listener : listeners()) {
            if (download.code == DownloadStatus.STATUS_COMPLETE) {
                listener.onDownloadDeleted(download.video);
            } else {
                listener.onDownloadCanceled(download.video);
            }
        }
    }

    public void requestPurchaseLicense(Video video, EventListener listener) {
        refuseLicense(video, listener);
    }

    public void requestPurchaseLicense(Video video, EventListener listener, HttpRequestConfig httpRequestConfig) {
        refuseLicense(video, listener);
    }

    public void requestRentalLicense(Video video, Date expiryDate, long playDuration, EventListener listener) {
        refuseLicense(video, listener);
    }

    public void requestRentalLicense(Video video, Date expiryDate, long playDuration, EventListener listener,
            HttpRequestConfig httpRequestConfig) {
        refuseLicense(video, listener);
    }

    private void refuseLicense(Video video, EventListener listener) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        properties.put("errorMessage", "No licence server");
        listener.processEvent(new Event("odrmLicenseError", properties));
    }

    /** The source at the url if the video has it, else its first MP4 source, else its first one. */
    private static Source downloadSource(Video video, String url) {
        Source first = null;
        Source mp4 = null;
        for (SourceCollection collection : video.getSourceCollections().values()) {
            for (Source source : collection.getSources()) {
                if (url != null && url.equals(source.getUrl())) {
                    return source;
                }
                if (first == null) {
                    first = source;
                }
                if (mp4 == null && source.getDeliveryType() == DeliveryType.MP4) {
                    mp4 = source;
                }
            }
        }
        return mp4 != null ? mp4 : first;
    }

    private static long sizeOf(Source source) {
        Object size = source.getProperties().get("size");
        return size instanceof Number ? ((Number) size).longValue() : -1;
    }

    private static String mimeType(DeliveryType type) {
        switch (type) {
            case HLS:
                return "application/x-mpegURL";
            case DASH:
                return "application/dash+xml";
            case MP4:
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }
}
