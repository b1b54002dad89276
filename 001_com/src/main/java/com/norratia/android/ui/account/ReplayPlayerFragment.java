/*
 * Plays a replay video in a fragment, with an optional separate voice track on a second
 * MediaPlayer. ReplayPlayerControl wraps both players. onStart builds the players and starts
 * asynchronous preparation, and onStop saves the position and releases everything. PlaybackHandler
 * collects two events that can arrive in either order, media prepared and surface created. It
 * attaches the surface and starts playback once both are true. The MediaPlayer callbacks feed the
 * controller, loading overlay and progress bar, and completion leaves the screen as if back were
 * pressed.
 */
package com.norratia.android.ui.account;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.adapters.ReplayPlayerControl;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.status.TabBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import app.util.NorratiaUtils;

public final class ReplayPlayerFragment extends VideoPlayerFragment
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Async messages to sync up playback status with other threads.
     */
    static final class PlaybackHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the fragment alive.
         */
        private final WeakReference<ReplayPlayerFragment> activityRef;
        /**
         * Set by MEDIAPLAYER_PREPARED and cleared on stop or unprepare. Playback starts only when
         * this and surfaceReady are both true.
         */
        private boolean preparedFlag;
        private boolean surfaceReady;

        PlaybackHandler(ReplayPlayerFragment f) {
            preparedFlag = false;
            surfaceReady = false;

            activityRef = new WeakReference<ReplayPlayerFragment>(f);
        }

        /**
         * Message codes handled in handleMessage; the fragment sends them with sendEmptyMessage.
         */
        static final int MEDIAPLAYER_STOPPED = 0;
        static final int MEDIAPLAYER_PREPARED = 1;
        static final int SURFACE_READY = 2;
        static final int SURFACE_NOT_READY = 3;
        static final int MEDIAPLAYER_NOTPREPARED = 4;

        @Override
        public final void handleMessage(Message msg) {
            Norratia.Logger.verbose("handleMessage with msg.what: " + msg.what);
            switch (msg.what) {
                case MEDIAPLAYER_STOPPED:
                    preparedFlag = false;
                    surfaceReady = false;
                    break;
                case MEDIAPLAYER_PREPARED:
                    preparedFlag = true;
                    // Both ready messages try to start, so whichever event comes second begins
                    // playback. For example, SURFACE_READY first and MEDIAPLAYER_PREPARED later
                    // starts playback on the later message.
                    startPlaybackIfReady();
                    break;
                case SURFACE_READY:
                    surfaceReady = true;
                    startPlaybackIfReady();
                    break;
                case SURFACE_NOT_READY:
                    surfaceReady = false;
                    break;
                case MEDIAPLAYER_NOTPREPARED:
                    preparedFlag = false;
                    break;
            }
        }

        private void startPlaybackIfReady() {
            ReplayPlayerFragment fragment = activityRef.get();

            // Besides both flags, the controller must still exist (onStop sets it to null) and the
            // holder must have a surface.
            if (preparedFlag && surfaceReady && fragment.playbackController != null
                    && fragment.surfaceView.getHolder().getSurface() != null) {
                // A failed surface attach is logged and playback goes on, so only the audio plays.
                try {
                    fragment.mediaPlayer.setSurface(fragment.surfaceView.getHolder().getSurface());
                } catch (Throwable err) {
                    Norratia.Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for " +
                            "now.");
                    err.printStackTrace();
                }

                // playState holds the position saved in onStop, so a restarted fragment resumes
                // there; 0 means play from the start.
                if (fragment.playState > 0) {
                    fragment.playbackController.seekTo(fragment.playState);
                }

                // After onStop, playbackPaused is true, so a restart seeks but does not start, and
                // the user resumes through the shown controls. The flag is then cleared, so the
                // next preparation starts on its own.
                if (!fragment.playbackPaused) {
                    fragment.playbackController.start();
                }
                fragment.playbackPaused = false;

                fragment.controller.show();
                AnalyticsManager.trackEvent(2);
            }
        }
    }

    private MediaPlayer mediaPlayer;
    private MediaPlayer voiceMediaPlayer = null;
    private ReplayPlayerControl playbackController;
    /**
     * Handler's no-argument constructor binds to the looper of the thread that builds the
     * fragment, so messages are handled on that thread.
     */
    private Handler playbackHandler = new PlaybackHandler(this);
    private boolean playbackPaused = false;
    private ReplayVideoPlayerIntentModel videoIntent;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the view and sets up surfaceView, controller, bottomList and
        // videoContainer, which this class uses.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        /**
         * Retrieve the replay video, set the view.
         */
        Bundle extras = this.getArguments();
        Gson gsonHelper = new Gson();
        // The fragment arguments must carry the replay model as JSON under "serialized"; a missing
        // key leaves extras.getString null.
        videoIntent = gsonHelper.fromJson(extras.getString("serialized"), ReplayVideoPlayerIntentModel.class);

        // Without a video URI only a message dialog is shown. onStart still runs and passes the
        // null URI to the controller.
        if (videoIntent.video_uri == null) {
            new MessageDialog().setMessage(NorratiaUtils.getString("norratiaNoVideoAvailable"))
                    .show(getActivity().getSupportFragmentManager(), "");
        } else {
            this.bottomList.setVisibility(View.GONE);
            this.controller.disableToggleFullscreen();
        }

        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // New players are built on every start, because onStop releases them.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        // The voice player exists only with a voice URI; otherwise the controller gets null for
        // it.
        if (videoIntent.voice_uri != null) {
            voiceMediaPlayer = new MediaPlayer();
            voiceMediaPlayer.setOnBufferingUpdateListener(this);
            voiceMediaPlayer.setOnCompletionListener(this);
            voiceMediaPlayer.setOnErrorListener(this);
            voiceMediaPlayer.setOnInfoListener(this);
            voiceMediaPlayer.setOnPreparedListener(this);
            voiceMediaPlayer.setOnSeekCompleteListener(this);
            voiceMediaPlayer.setOnVideoSizeChangedListener(this);
        }

        // Both players share these listeners, so each callback can come from either player, and mp
        // tells them apart.
        playbackController = new ReplayPlayerControl(mediaPlayer, voiceMediaPlayer);

        controller.setMediaPlayer(playbackController);
        controller.setEnabled(true);

        // If setting the source fails, the error is logged and no preparation starts.
        // MEDIAPLAYER_PREPARED is then never sent and playback does not begin.
        try {
            playbackController.setDataSource(videoIntent.video_uri, videoIntent.voice_uri);
            playbackController.prepareAsync();
        } catch (IllegalStateException e) {
            Norratia.Logger.error("Media player source could not be set.");
            e.printStackTrace();
        } catch (IOException e) {
            Norratia.Logger.error("Video data could not be read.");
            e.printStackTrace();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        if (controller != null) {
            // Clears pending controller messages before the players below are released.
            controller.removeHandlerMessages();
        }

        if (playbackController != null) {
            // Saved before reset and release, which discard the position; startPlaybackIfReady
            // seeks back to it.
            playState = playbackController.getCurrentPosition();
            playbackController.reset();
            playbackController.release();
            playbackController = null;

            // finally clear everything out
            if (mediaPlayer != null) {
                // Listeners are detached so that the released players no longer call into this
                // fragment.
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnVideoSizeChangedListener(null);
            }
            mediaPlayer = null;

            if (voiceMediaPlayer != null) {
                voiceMediaPlayer.setOnBufferingUpdateListener(null);
                voiceMediaPlayer.setOnCompletionListener(null);
                voiceMediaPlayer.setOnErrorListener(null);
                voiceMediaPlayer.setOnInfoListener(null);
                voiceMediaPlayer.setOnPreparedListener(null);
                voiceMediaPlayer.setOnSeekCompleteListener(null);
                voiceMediaPlayer.setOnVideoSizeChangedListener(null);
            }
            voiceMediaPlayer = null;

            // Clears the prepared flag so that a later SURFACE_READY cannot start playback on the
            // released players before the new ones prepare.
            playbackHandler.sendEmptyMessage(PlaybackHandler.MEDIAPLAYER_NOTPREPARED);
        }

        // Set even when there was no controller, so the next start waits for the user.
        playbackPaused = true;
    }

    /**
     * Buffering start and end show and hide the loading overlay on the video container. Returning
     * false reports the info as not handled.
     */
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                TabBuilder.showLoadingOverlay(videoContainer);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                TabBuilder.hideLoadingOverlay(videoContainer);
                break;
        }

        return false;
    }

    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so the controller's answer
        // decides whether an error also ends the replay.
        return playbackController.handleError(what);
    }

    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Keeps the surface at the video's aspect ratio; any player that reports a size resizes
        // it.
        surfaceView.setAspectRatio(width, height);
    }

    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The argument is not used; the controller reads the position and buffer state itself.
        controller.setProgress();
    }

    public final void onCompletion(MediaPlayer mp) {
        // The voice track's own end leaves the video playing; its error (state ERROR) ends the
        // replay.
        if (mp != mediaPlayer && playbackController.isPlaying())
            return;
        // Reached when the video player finishes, or when the voice player finishes with the
        // controller no longer playing.
        playbackController.markCompleted();
        // leave the replay view as if back had been pressed
        ReplayActivity activity = (ReplayActivity) this.getActivity();
        // Skipped if back was already pressed, so the activity does not go back twice.
        if (!activity.getBackPressed())
            activity.onBackPressed();
    }

    public final void onSeekComplete(MediaPlayer mp) {
        // Both players report here, and the controller handles the seek before the progress bar is
        // refreshed.
        playbackController.onSeekComplete();
        controller.setProgress();
    }

    public final void onPrepared(MediaPlayer mp) {
        // Called once per prepared player. The controller records each one and reports isPrepared,
        // so with a voice track only the second call can send the message.
        playbackController.onPrepared(mp);

        if (playbackController.isPrepared()) {
            playbackHandler.sendEmptyMessage(PlaybackHandler.MEDIAPLAYER_PREPARED);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The surface is not drawn with a canvas, so the media player can attach to it.
        playbackHandler.sendEmptyMessage(PlaybackHandler.SURFACE_READY);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder sh, int pixelFormat, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Keeps a later MEDIAPLAYER_PREPARED from attaching a destroyed surface.
        playbackHandler.sendEmptyMessage(PlaybackHandler.SURFACE_NOT_READY);
    }
}
