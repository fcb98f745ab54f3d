package com.brightcove.player.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.controller.AudioTracksController;
import com.brightcove.player.controller.ClosedCaptioningController;
import com.brightcove.player.controller.NoSourceFoundException;
import com.brightcove.player.controller.PlaybackController;
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the video player SDK's video view (packages com.brightcove.player.*, which no
 * registry here serves), usable in layouts. It renders nothing, but keeps a list of videos and
 * plays the current one on a clock, reporting through its {@link EventEmitter}:
 * <ul>
 * <li>adding the first video, or choosing another index, sets that video on the main looper's
 * next turn: "setSource" (video, source), "setVideoStill" (video, uri), "captionsLanguages"
 * (languages) when it has captions, "didSetVideo" and "readyToPlay" (video); a video with no
 * source gives "error" (error, errorMessage) instead, and one that needs a licence
 * "odrmLicenseError" (video), as there is no licence server;</li>
 * <li>{@link #start()} emits "play" (with no video too, which then does not play), {@link #pause()} "pause", {@link #seekTo(int)} "seekTo" and
 * "didSeekTo" (seekPosition);</li>
 * <li>while playing, the position advances with the uptime clock, and at the video's duration
 * playback stops with "completed" (a live video, with no duration, never completes).</li>
 * <li>a video made from an HLS stream url alone (no "duration" property, as the catalog gives)
 * is read first, as a player reads a stream it starts: its master playlist, on a background
 * thread, gives the captions (subtitle renditions, as "captionSources") and the audio tracks
 * (audio renditions: "audioTracks" (tracks, track) once the video is set), and its first variant's
 * segments the duration (none without an end list: live); an unreadable stream plays as live.
 * "selectAudioTrack" (track) makes that track the video's current one.</li>
 * </ul>
 */
public class BaseVideoView extends FrameLayout {

    /** The video's audio tracks (their languages), and its current one, read from its stream. */
    private static final String AUDIO_TRACKS = "audioTracks";
    private static final String AUDIO_TRACK = "audioTrack";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(?:\"([^\"]*)\"|([^,]*))");
    private static final ExecutorService READER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BaseVideoView");
        thread.setDaemon(true);
        return thread;
    });

    private final EventEmitter eventEmitter = new EventEmitterImpl();
    private final List<Video> videos = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private final RenderView renderView;
    private final View closedCaptioningView;
    private final ClosedCaptioningController closedCaptioningController;
    private final AudioTracksController audioTracksController;
    private final PlaybackController playbackController = new PlaybackController();
    private final ExoPlayerVideoDisplayComponent videoDisplay = new ExoPlayerVideoDisplayComponent();
    private final Analytics analytics = new Analytics();
    private MediaController mediaController;

    private int currentIndex = -1;
    private int position;
    private long playStartedAt;
    private boolean playing;

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        renderView = new RenderView(context);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        closedCaptioningView = new View(context);
        closedCaptioningView.setVisibility(GONE);
        addView(closedCaptioningView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        closedCaptioningController = new ClosedCaptioningController(this);
        audioTracksController = new AudioTracksController(this);
        eventEmitter.on("selectAudioTrack", event -> {
            Video video = getCurrentVideo();
            Object tracks = video == null ? null : video.getProperties().get(AUDIO_TRACKS);
            if (tracks instanceof List && ((List<?>) tracks).contains(event.getProperties().get("track"))) {
                video.getProperties().put(AUDIO_TRACK, event.getProperties().get("track"));
            }
        });
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public List<Video> getList() {
        return Collections.unmodifiableList(videos);
    }

    public void add(Video video) {
        videos.add(video);
        if (currentIndex < 0) {
            setCurrentIndex(videos.size() - 1);
        }
    }

    /** Stops playback and removes every video. */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        position = 0;
        videos.clear();
        currentIndex = -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        position = 0;
        currentIndex = index;
        handler.post(() -> {
            Video video = getCurrentVideo();
            if (currentIndex == index && video != null) {
                setVideo(video);
            }
        });
    }

    public Video getCurrentVideo() {
        return currentIndex >= 0 && currentIndex < videos.size() ? videos.get(currentIndex) : null;
    }

    private void setVideo(Video video) {
        Source source = firstSource(video);
        if (source == null) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("video", video);
            properties.put("error", new NoSourceFoundException("No source found for video " + video.getId()));
            properties.put("errorMessage", "No source found for video " + video.getId());
            eventEmitter.emit("error", properties);
            return;
        }
        if (!video.getProperties().containsKey(Video.Fields.DURATION) && source.getDeliveryType() == DeliveryType.HLS) {
            readStream(video, source.getUrl());
            return;
        }
        if (!video.isClearContent()) {
            // There is no licence server here: a video that needs a licence cannot play.
            eventEmitter.emit("odrmLicenseError", Collections.singletonMap("video", video));
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        properties.put("source", source);
        eventEmitter.emit("setSource", properties);

        properties = new HashMap<>();
        properties.put("video", video);
        properties.put("uri", video.getStillImageUri());
        eventEmitter.emit("setVideoStill", properties);

        List<String> languages = captionLanguages(video);
        if (!languages.isEmpty()) {
            eventEmitter.emit("captionsLanguages", Collections.singletonMap("languages", languages));
        }

        Object audioTracks = video.getProperties().get(AUDIO_TRACKS);
        if (audioTracks instanceof List && !((List<?>) audioTracks).isEmpty()) {
            properties = new HashMap<>();
            properties.put("tracks", audioTracks);
            properties.put("track", video.getProperties().get(AUDIO_TRACK));
            eventEmitter.emit("audioTracks", properties);
        }

        eventEmitter.emit("didSetVideo", Collections.singletonMap("video", video));
        eventEmitter.emit("readyToPlay", Collections.singletonMap("video", video));
    }

    /** Reads the stream's playlists, then sets the video again with what they tell. */
    private void readStream(Video video, String url) {
        READER.execute(() -> {
            Map<String, Object> found = new HashMap<>();
            found.put(Video.Fields.DURATION, -1);
            try {
                List<Pair<Uri, BrightcoveCaptionFormat>> captions = new ArrayList<>();
                List<String> tracks = new ArrayList<>();
                String variant = null;
                for (String line : read(url).split("\n")) {
                    if (line.startsWith("#EXT-X-MEDIA:")) {
                        Map<String, String> media = attributes(line);
                        boolean isDefault = "YES".equals(media.get("DEFAULT"));
                        if ("SUBTITLES".equals(media.get("TYPE")) && media.containsKey("URI")) {
                            captions.add(Pair.create(Uri.parse(URI.create(url).resolve(media.get("URI")).toString()),
                                    BrightcoveCaptionFormat.builder().type("text/vtt").language(media.get("LANGUAGE"))
                                            .label(media.get("NAME")).isDefault(isDefault).build()));
                        } else if ("AUDIO".equals(media.get("TYPE"))) {
                            tracks.add(media.get("LANGUAGE"));
                            if (isDefault) {
                                found.put(AUDIO_TRACK, media.get("LANGUAGE"));
                            }
                        }
                    } else if (variant == null && !line.isEmpty() && !line.startsWith("#")) {
                        variant = URI.create(url).resolve(line.trim()).toString();
                    }
                }
                found.put(Video.Fields.CAPTION_SOURCES, captions);
                found.put(AUDIO_TRACKS, tracks);
                String segments = variant == null ? "" : read(variant);
                if (segments.contains("#EXT-X-ENDLIST")) {
                    double seconds = 0;
                    for (String line : segments.split("\n")) {
                        if (line.startsWith("#EXTINF:")) {
                            seconds += Double.parseDouble(line.substring("#EXTINF:".length()).split(",")[0]);
                        }
                    }
                    found.put(Video.Fields.DURATION, (int) Math.round(seconds * 1000));
                }
            } catch (IOException | RuntimeException e) {
                // Unreadable: the stream plays as it is, with no duration.
            }
            handler.post(() -> {
                video.getProperties().putAll(found);
                if (getCurrentVideo() == video) {
                    setVideo(video);
                }
            });
        });
    }

    private static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The attributes of a playlist tag: NAME=value or NAME="value", comma-separated. */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return attributes;
    }

    private static Source firstSource(Video video) {
        for (DeliveryType type : DeliveryType.values()) {
            SourceCollection collection = video.getSourceCollections().get(type);
            if (collection != null && !collection.getSources().isEmpty()) {
                return collection.getSources().iterator().next();
            }
        }
        return null;
    }

    private static List<String> captionLanguages(Video video) {
        List<String> languages = new ArrayList<>();
        Object captions = video.getProperties().get(Video.Fields.CAPTION_SOURCES);
        if (captions instanceof List) {
            for (Object caption : (List<?>) captions) {
                if (caption instanceof Pair && ((Pair<?, ?>) caption).second instanceof BrightcoveCaptionFormat) {
                    languages.add(((BrightcoveCaptionFormat) ((Pair<?, ?>) caption).second).language());
                }
            }
        }
        return languages;
    }

    public void start() {
        Video video = getCurrentVideo();
        if (playing) {
            return;
        }
        if (video == null) {
            // The request is told, but with no video nothing plays.
            eventEmitter.emit("play", Collections.emptyMap());
            return;
        }
        int duration = getDuration();
        if (duration > 0 && position >= duration) {
            position = 0;
        }
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
        eventEmitter.emit("play", Collections.singletonMap("video", video));
    }

    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
        eventEmitter.emit("pause", Collections.singletonMap("video", getCurrentVideo()));
    }

    public void seekTo(int milliseconds) {
        int duration = getDuration();
        position = Math.max(0, duration > 0 ? Math.min(milliseconds, duration) : milliseconds);
        if (playing) {
            playStartedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        eventEmitter.emit("seekTo", Collections.singletonMap("seekPosition", milliseconds));
        eventEmitter.emit("didSeekTo", Collections.singletonMap("seekPosition", position));
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        int duration = getDuration();
        if (duration > 0) {
            handler.postDelayed(completion, duration - position);
        }
    }

    private void complete() {
        position = getDuration();
        playing = false;
        eventEmitter.emit("completed", Collections.singletonMap("video", getCurrentVideo()));
    }

    public boolean isPlaying() {
        return playing;
    }

    /** In milliseconds. */
    public int getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long current = position + SystemClock.uptimeMillis() - playStartedAt;
        int duration = getDuration();
        return (int) (duration > 0 ? Math.min(current, duration) : current);
    }

    /** The current video's duration in milliseconds, -1 when there is none (or it is live). */
    public int getDuration() {
        Video video = getCurrentVideo();
        return video == null ? -1 : video.getDuration();
    }

    /** Nothing is fetched, so a set video counts as fully buffered. */
    public int getBufferPercentage() {
        return getCurrentVideo() == null ? 0 : 100;
    }

    public void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
    }

    public ClosedCaptioningController getClosedCaptioningController() {
        return closedCaptioningController;
    }

    public View getClosedCaptioningView() {
        return closedCaptioningView;
    }

    public AudioTracksController getAudioTracksController() {
        return audioTracksController;
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public RenderView getRenderView() {
        return renderView;
    }

    public ExoPlayerVideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
