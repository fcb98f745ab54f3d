package com.brightcove.player.network;

import uk.brinerix.template.R;

/**
 * Stand-in for the video player SDK's download status (packages com.brightcove.player.*, which no
 * registry here serves): a download's status code, the reason of a pause or failure, its bytes
 * so far and in all, and its progress in percent. A failed download's code is its error code.
 * Its message is a string resource of the stand-ins (stubs/res; the app's R holds every
 * resource).
 */
public class DownloadStatus {

    public static final int STATUS_NOT_QUEUED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_COMPLETE = 8;
    public static final int STATUS_QUEUEING = -1;
    public static final int STATUS_DELETING = -3;
    public static final int STATUS_PAUSED = -4;
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_INSUFFICIENT_SPACE = 1006;

    private final int code;
    private final int reason;
    private final long bytesDownloaded;
    private final long maxSize;
    private final double progress;

    public DownloadStatus(int code, int reason, long bytesDownloaded, long maxSize, double progress) {
        this.code = code;
        this.reason = reason;
        this.bytesDownloaded = bytesDownloaded;
        this.maxSize = maxSize;
        this.progress = progress;
    }

    public int getCode() {
        return code;
    }

    public int getReason() {
        return reason;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getMaxSize() {
        return maxSize;
    }

    /** In percent, 0 to 100. */
    public double getProgress() {
        return progress;
    }

    public int getStatusMessage() {
        switch (code) {
            case STATUS_NOT_QUEUED:
                return R.string.offline_download_status_not_queued;
            case STATUS_PENDING:
            case STATUS_QUEUEING:
                return R.string.offline_download_status_pending;
            case STATUS_DOWNLOADING:
                return R.string.offline_download_status_downloading;
            case STATUS_COMPLETE:
                return R.string.offline_download_status_complete;
            case STATUS_PAUSED:
                return R.string.offline_download_status_paused;
            case STATUS_DELETING:
                return R.string.offline_download_status_deleting;
            case ERROR_INSUFFICIENT_SPACE:
                return R.string.offline_download_status_insufficient_space;
            default:
                return R.string.offline_download_status_failed;
        }
    }
}
