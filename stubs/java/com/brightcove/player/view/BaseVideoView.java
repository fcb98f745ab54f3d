package com.brightcove.player.view;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * <li>{@link #start()} emits "play", {@link #pause()} "pause", {@link #seekTo(int)} "seekTo" and
 * "didSeekTo" (seekPosition);</li>
 * <li>while playing, the position advances with the uptime clock, and at the video's duration
 * playback stops with "completed" (a live video, with no duration, never completes).</li>
 * </ul>
 */
public class BaseVideoView extends FrameLayout {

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

        eventEmitter.emit("didSetVideo", Collections.singletonMap("video", video));
        eventEmitter.emit("readyToPlay", Collections.singletonMap("video", video));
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
        if (video == null || playing) {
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
