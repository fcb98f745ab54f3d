/*
 * Translates ExoPlayer listener events into two callback sets that the constructor receives. State
 * changes and errors go to PlayerCallbacks. Requests to rebuild the player, and track changes, go
 * to PlayerHandlingCallbacks. On an error it first notifies PlayerCallbacks, then logs a readable
 * message for decoder setup failures, and finally asks for a rebuild when the error's cause chain
 * holds a BehindLiveWindowException.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player.exoplayer;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;

import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks;

public class PlayerEventListener implements Player.Listener {

    private static final String TAG = PlayerEventListener.class.getSimpleName();
    /**
     * Both callback sets are assigned once and used without null checks, so a null argument fails
     * at the first event that reaches it.
     */
    private PlayerCallbacks playerCallbacks;
    private PlayerHandlingCallbacks playerHandlingCallbacks;

    public PlayerEventListener(PlayerCallbacks playerCallbacks, PlayerHandlingCallbacks playerHandlingCallbacks) {
        this.playerCallbacks = playerCallbacks;
        this.playerHandlingCallbacks = playerHandlingCallbacks;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only buffering, ready and ended are forwarded; STATE_IDLE falls through with no
        // callback.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                playerCallbacks.onBuffering();
                break;
            case Player.STATE_READY:
                // playWhenReady is passed on so the receiver can tell ready-and-playing from
                // ready-but-paused.
                playerCallbacks.onPlayerReady(playWhenReady);
                break;
            case Player.STATE_ENDED:
                playerCallbacks.onVideoEnded();
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Precondition: every reported error is an ExoPlaybackException, so that the type field
        // and the renderer and source accessors used below are available.
        ExoPlaybackException e = (ExoPlaybackException) error;
        // Sent with null rather than the error, and before any inspection, so it fires for every
        // error, including the live-window case that later also triggers a rebuild.
        playerCallbacks.onPlayerError(null);

        // Stays null unless a renderer failed to initialise its decoder; in every other case
        // nothing is logged.
        String errorString = null;

        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException)
                                cause;
                // A null codecInfo means no decoder was chosen, so the message says why: the
                // decoder query failed, no secure decoder exists, or none exists for the MIME
                // type. A non-null codecInfo means a decoder was found but could not be created.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = "Unable to query device decoders";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                "This device does not provide a secure decoder for "
                                        + decoderInitializationException.mimeType;
                    } else {
                        errorString =
                                "This device does not provide a decoder for  "
                                        + decoderInitializationException.mimeType;
                    }
                } else {
                    errorString =
                            "Unable to instantiate decoder " + decoderInitializationException.codecInfo;
                }
            }
        }
        if (errorString != null) {
            Log.e(TAG, errorString);
        }

        // Runs after logging. For example, a source error whose exception wraps a
        // BehindLiveWindowException one level down still requests a rebuild.
        if (isBehindLiveWindow(e)) {
            playerHandlingCallbacks.onPlayerInitNeeded();
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
        playerHandlingCallbacks.onTracksChanged(tracks);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Only the interface default runs, so timeline changes reach neither callback set.
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    /**
     * Errors that are not source errors return false at once. Otherwise getCause() is followed
     * until the chain ends in null, so a match at any depth counts.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Implemented by the owner of the player: onPlayerInitNeeded is called after live-window
     * errors, and onTracksChanged on every track change.
     */
    public interface PlayerHandlingCallbacks {
        void onPlayerInitNeeded();
        void onTracksChanged(Tracks tracks);
    }
}
