package uk.brinerix.multiplayerview.settings;

/**
 * The download feature's rules: whether it is on and on which networks, how long a download
 * lasts, how many there can be, and whether the views' adapters follow the downloads.
 */
public interface DownloadSettings {

    boolean isDownloadEnabled();

    /** Downloads run on wifi only. */
    boolean isDownloadWifiOnly();

    /** Subtitles are downloaded with the video. */
    boolean getEnabledSubtitles();

    /** A download is deleted once it has been watched to the end. */
    boolean getAutoDeleteAfterWatched();

    /** How long a download lasts, in milliseconds from its start; 0 or less: no limit. */
    long getMaxPeriod();

    /** Expired downloads are deleted when the downloads start. */
    boolean getDeleteExpiredVideos();

    /** How many downloads there can be at once. */
    long getMaxAssets();

    /** The views' video features adapters follow the download states. */
    boolean getUseVideoFeaturesAdapter();

    /** The app's download settings with downloads off, for views that offer none. */
    DownloadSettings disableDownloadsFeaturesSettings = new AppDownloadSettings(false, null);

    /** The app's download settings with the video features adapters on. */
    DownloadSettings enabledVideoFeaturesAdapterDownloadSettings = new AppDownloadSettings(null, true);

    static DownloadSettings getEnabledVideoFeaturesAdapterDownloadSettings() {
        return enabledVideoFeaturesAdapterDownloadSettings;
    }

    /**
     * The settings that the app set up ({@link MultiPlayerViewSettings#getDownloadSettings()}),
     * read at each call, with the feature switch or the adapter switch fixed when given.
     */
    final class AppDownloadSettings implements DownloadSettings {

        private final Boolean downloadEnabled;
        private final Boolean useVideoFeaturesAdapter;

        AppDownloadSettings(Boolean downloadEnabled, Boolean useVideoFeaturesAdapter) {
            this.downloadEnabled = downloadEnabled;
            this.useVideoFeaturesAdapter = useVideoFeaturesAdapter;
        }

        private static DownloadSettings app() {
            return MultiPlayerViewSettings.INSTANCE.getDownloadSettings();
        }

        @Override
        public boolean isDownloadEnabled() {
            return downloadEnabled != null ? downloadEnabled : app().isDownloadEnabled();
        }

        @Override
        public boolean isDownloadWifiOnly() {
            return app().isDownloadWifiOnly();
        }

        @Override
        public boolean getEnabledSubtitles() {
            return app().getEnabledSubtitles();
        }

        @Override
        public boolean getAutoDeleteAfterWatched() {
            return app().getAutoDeleteAfterWatched();
        }

        @Override
        public long getMaxPeriod() {
            return app().getMaxPeriod();
        }

        @Override
        public boolean getDeleteExpiredVideos() {
            return app().getDeleteExpiredVideos();
        }

        @Override
        public long getMaxAssets() {
            return app().getMaxAssets();
        }

        @Override
        public boolean getUseVideoFeaturesAdapter() {
            return useVideoFeaturesAdapter != null ? useVideoFeaturesAdapter : app().getUseVideoFeaturesAdapter();
        }
    }
}
