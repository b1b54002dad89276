/*
 * Wraps an Android MediaPlayer for a PlayerFragment and keeps its own copy of the player lifecycle
 * in state. The checked control calls test that copy first. An allowed call updates it and
 * forwards to the player, while a call in the wrong state is logged and does not reach the player;
 * all but getCurrentPosition also set ERROR. The player's callbacks move the state on and drive
 * the fragment's controller view and surface. The expected order is setDataSource from IDLE,
 * prepareAsync, onPrepared, then start, pause, seekTo or stop; reset returns to IDLE.
 */
package com.norratia.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

final class MediaPlayerController implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, VideoControllerView.MediaPlayerControl {

    /**
     * Every listener is registered on this controller, so prepare, seek, completion, buffering and
     * size callbacks all come back here.
     */
    public MediaPlayerController(PlayerFragment fragment) {
        this.fragment = fragment;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * Clears the flag without telling the fragment, unlike toggleFullScreen.
     */
    public final void clearFullScreen(boolean fullScreen) {
        this.fullScreen = false;
    }

    /**
     * END makes the state checks reject later control calls.
     */
    public final synchronized void release() {
        Norratia.debugLog("MediaPlayerController.release()");
        this.state = PlayerState.END;
        this.mediaPlayer.release();
    }

    public final void setDisplay(SurfaceHolder surfaceHolder) {
        this.mediaPlayer.setDisplay(surfaceHolder);
    }

    public final synchronized void prepareAsync() {
        Norratia.debugLog("MediaPlayerController.prepareAsync()");

        // STOPPED is accepted as well, because a stopped player must be prepared again before
        // start.
        if (this.state != PlayerState.INITIALIZED && this.state != PlayerState.STOPPED) {
            this.state = PlayerState.ERROR;
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not call prepareAsync()!");
        } else {
            this.state = PlayerState.PREPARING;
            // The waiting indicator added here is removed in onPrepared.
            WaitingProgressBarInserter.insertInto(this.fragment.getVideoSurfaceContainer());
            this.mediaPlayer.prepareAsync();
        }
    }

    public final synchronized void reset() {
        Norratia.debugLog("MediaPlayerController.reset()");
        this.state = PlayerState.IDLE;
        this.mediaPlayer.reset();
    }

    /**
     * Only allowed from IDLE, so call reset first if the controller was used before. The state is
     * set after the player call, so if setDataSource throws IOException the state still reads
     * IDLE.
     */
    public final synchronized void setDataSource(String path) throws IOException {
        Norratia.debugLog("MediaPlayerController.setDataSource(" + path + ")");

        if (this.state == PlayerState.IDLE) {
            this.mediaPlayer.setDataSource(path);
            this.state = PlayerState.INITIALIZED;
        } else {
            this.state = PlayerState.ERROR;
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not set data source!");
        }

    }

    @Override
    public final synchronized void start() {
        Norratia.debugLog("MediaPlayerController.start()");

        // COMPLETED is allowed so a finished video can be played again; STOPPED is not and needs
        // prepareAsync first.
        if (this.state != PlayerState.PREPARED && this.state != PlayerState.STARTED && this.state != PlayerState.PAUSED && this.state != PlayerState.COMPLETED) {
            this.state = PlayerState.ERROR;
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not start playback!");
        } else {
            this.state = PlayerState.STARTED;
            this.mediaPlayer.start();
            this.fragment.getControllerView().show();
        }

    }

    @Override
    public final synchronized void stop() {
        Norratia.debugLog("MediaPlayerController.stop()");

        // Stopping twice is accepted, while stopping in IDLE, INITIALIZED or PREPARING sets ERROR.
        if (this.state != PlayerState.PREPARED && this.state != PlayerState.STARTED && this.state != PlayerState.STOPPED && this.state != PlayerState.PAUSED && this.state != PlayerState.COMPLETED) {
            this.state = PlayerState.ERROR;
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not stop playback!");
        } else {
            this.state = PlayerState.STOPPED;
            this.mediaPlayer.stop();
        }
    }

    @Override
    public final synchronized void pause() {
        Norratia.debugLog("MediaPlayerController.pause()");

        if (this.state != PlayerState.STARTED && this.state != PlayerState.PAUSED && this.state != PlayerState.COMPLETED) {
            this.state = PlayerState.ERROR;
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not pause playback!");
        } else {
            this.state = PlayerState.PAUSED;
            this.fragment.getControllerView().show(0);
            this.mediaPlayer.pause();
        }

    }

    @Override
    public final synchronized int getDuration() {
        // Unlike getCurrentPosition, a rejected duration request also sets ERROR; either way -1
        // means no value.
        if (this.state != PlayerState.PREPARED && this.state != PlayerState.STARTED && this.state != PlayerState.PAUSED && this.state != PlayerState.STOPPED && this.state != PlayerState.COMPLETED) {
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not get duration in state " + this.state + "!");
            this.state = PlayerState.ERROR;
            return -1;
        } else {
            return this.mediaPlayer.getDuration();
        }
    }

    /**
     * Rejects ERROR and END, so a released player is not reached.
     */
    @Override
    public final synchronized int getCurrentPosition() {
        if (this.state != PlayerState.ERROR && this.state != PlayerState.END) {
            return this.mediaPlayer.getCurrentPosition();
        } else {
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not get current position!");
            return -1;
        }
    }

    @Override
    public final synchronized void seekTo(int pos) {
        // An accepted seek leaves the state unchanged; onSeekComplete later refreshes the
        // controller's progress.
        if (this.state != PlayerState.PREPARED && this.state != PlayerState.STARTED && this.state != PlayerState.PAUSED && this.state != PlayerState.COMPLETED) {
            this.state = PlayerState.ERROR;
            Norratia.debugLog("PlayerFragmentMediaPlayer: could not seek!");
        } else {
            this.mediaPlayer.seekTo(pos);
        }

    }

    @Override
    public final boolean isPlaying() {
        // These queries read the mirrored state, not the player, and are not synchronized.
        return this.state == PlayerState.STARTED;
    }

    @Override
    public final boolean isCompleted() {
        return this.state == PlayerState.COMPLETED;
    }

    @Override
    public final int getBufferPercentage() {
        return this.bufferPercentage;
    }

    @Override
    public final boolean canPause() {
        return this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED || this.state == PlayerState.COMPLETED;
    }

    /**
     * Seeking is always advertised, and seekTo itself rejects it in states where it is not
     * allowed.
     */
    @Override
    public final boolean canSeekBackward() {
        return true;
    }

    @Override
    public final boolean canSeekForward() {
        return true;
    }

    @Override
    public final boolean isFullScreen() {
        return this.fullScreen;
    }

    @Override
    public final void toggleFullScreen() {
        Norratia.debugLog("MediaPlayerController.toggleFullscreen()");
        // The flag starts true, so the first toggle switches full screen off.
        this.fullScreen = !this.fullScreen;
        this.fragment.setFullScreen(this.fullScreen);
    }

    public final void onSeekComplete(MediaPlayer player) {
        this.fragment.getControllerView().setProgress();
    }

    /**
     * Runs when the asynchronous prepare finishes. The controller view is attached to this
     * controller and to the video container, the waiting indicator is removed and the fragment is
     * notified.
     */
    public final synchronized void onPrepared(MediaPlayer mediaPlayer) {
        Norratia.debugLog("MediaPlayerController.onPrepared()");
        this.state = PlayerState.PREPARED;
        this.fragment.getControllerView().setMediaPlayer(this);
        this.fragment.getControllerView().setAnchorView(this.fragment.getVideoSurfaceContainer());
        WaitingProgressBarInserter.removeFrom(this.fragment.getVideoSurfaceContainer());
        this.fragment.sendPreparedMsg();
    }

    /**
     * Marks COMPLETED, which start accepts for replay, then lets the fragment reset its start
     * handler and handle the end of the video.
     */
    public final synchronized void onCompletion(MediaPlayer mediaPlayer) {
        Norratia.debugLog("MediaPlayerController.onCompletion()");
        this.state = PlayerState.COMPLETED;
        this.fragment.resetStartHandler();
        this.fragment.handleVideoCompletion();
    }

    /**
     * Not synchronized; the value is only stored for getBufferPercentage.
     */
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Norratia.debugLog("MediaPlayerController.onBufferingUpdate(..., " + percent + ")");
        this.bufferPercentage = percent;
    }

    /**
     * The fragment builds its surface view from the reported video size.
     */
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Norratia.debugLog("MediaPlayerController.onVideoSizeChanged(..., " + width + ", " + height + ")");
        this.fragment.createSurfaceView(width, height);
    }

    private MediaPlayer mediaPlayer;
    private PlayerFragment fragment;
    /**
     * Read by every checked method. From ERROR, only reset, release or the prepare and completion
     * callbacks change it.
     */
    private MediaPlayerController.PlayerState state = PlayerState.IDLE;
    private int bufferPercentage = 0;
    private boolean fullScreen = true;

    enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PAUSED,
        COMPLETED,
        ERROR,
        END
    }
}
