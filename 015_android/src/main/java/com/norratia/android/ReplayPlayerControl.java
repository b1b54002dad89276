/*
 * Drives a primary MediaPlayer and an optional secondary one as a single VideoPlayer, keeping its
 * own copy of the MediaPlayer state machine. Each control call is checked against that state:
 * allowed calls reach the players, while a call in the wrong state is logged and moves the state
 * to ERROR without touching them. A session runs setDataSources in IDLE, then prepareAsync, then
 * onPlayerPrepared for each player, after which start, pause and seekTo are accepted. The
 * secondary player is started, paused, reset and released alongside the primary, and is moved to
 * the primary's position shortly after each start or seek. Duration and position come only from
 * the primary player.
 */
package com.norratia.android;

import android.media.MediaPlayer;
import android.os.Handler;

import com.norratia.android.ui.components.VideoPlayer;

import java.io.IOException;

public final class ReplayPlayerControl implements VideoPlayer {
    /**
     * An enum which represents the different possible states for the video player as a state
     * machine.
     */
    enum PlayerState {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED
        , PAUSED, COMPLETED, ERROR, END
    }

    private MediaPlayer primaryPlayer;
    private MediaPlayer secondaryPlayer = null;
    /**
     * True only while a secondary player is held; setDataSources clears it when no secondary path
     * is given.
     */
    private boolean hasSecondaryPlayer = false;
    private PlayerState state = PlayerState.IDLE;
    /**
     * Per-player readiness flags for the current prepare cycle, cleared again once the session
     * reaches PREPARED.
     */
    private boolean primaryPrepared = false;
    private boolean secondaryPrepared = false;

    ReplayPlayerControl(MediaPlayer primaryPlayer, MediaPlayer secondaryPlayer) {
        this.primaryPlayer = primaryPlayer;
        this.secondaryPlayer = secondaryPlayer;
        if (this.secondaryPlayer != null) this.hasSecondaryPlayer = true;
    }

    @Override
    public synchronized void start() {
        Norratia.Logger.verbose("ReplayPlayerControl", "start()");
        if (state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.COMPLETED) {
            primaryPlayer.start();
            if (hasSecondaryPlayer) {
                secondaryPlayer.start();
                // Realigns the secondary player to the primary's position after both have started,
                // so the two tracks run in step.
                syncSecondaryPlayer();
            }
            state = PlayerState.STARTED;
        } else {
            Norratia.Logger.warn("ReplayPlayerControl",
                    "Could not start playback in state " + state + "!");
            state = PlayerState.ERROR;
        }
    }

    @Override
    public synchronized void pause() {
        Norratia.Logger.verbose("ReplayPlayerControl", "pause()");
        if (state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.COMPLETED) {
            state = PlayerState.PAUSED;
            primaryPlayer.pause();
            if (hasSecondaryPlayer) {
                secondaryPlayer.pause();
            }
        } else {
            Norratia.Logger.warn("ReplayPlayerControl",
                    "Could not pause playback in state " + state + "!");
            state = PlayerState.ERROR;
        }
    }

    @Override
    public synchronized int getDuration() {
        if (state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.STOPPED
                || state == PlayerState.COMPLETED) {
            return primaryPlayer.getDuration();
        } else {
            Norratia.Logger.warn("ReplayPlayerControl",
                    "Could not get duration in state " + state + "!");
            // -1 signals that no duration is available: before preparation, or after an error or
            // release.
            return -1;
        }
    }

    @Override
    public synchronized int getCurrentPosition() {
        // Position is read in every state except ERROR and END, including IDLE and PREPARING.
        if (state != PlayerState.ERROR && state != PlayerState.END) {
            return primaryPlayer.getCurrentPosition();
        }
        Norratia.Logger.warn("ReplayPlayerControl",
                "Could not get current position in state " + state + "!");
        return -1;
    }

    @Override
    public synchronized void seekTo(int milliseconds) {
        Norratia.Logger.verbose("ReplayPlayerControl", "seekTo("+milliseconds+")");
        if (state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.COMPLETED) {
            primaryPlayer.seekTo(milliseconds);
            if (hasSecondaryPlayer) {
                syncSecondaryPlayer();
            }
        } else {
            Norratia.Logger.warn("ReplayPlayerControl",
                    "Could not seek in state " + state + "!");
            state = PlayerState.ERROR;
        }
    }

    // Moves the secondary player to the primary player's position shortly after a change.
    private synchronized void syncSecondaryPlayer() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. After 100 ms the secondary seeks to the primary's position, but only if the
        // state is still STARTED at that moment.
        if (!hasSecondaryPlayer) return;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == PlayerState.STARTED)
                    secondaryPlayer.seekTo(primaryPlayer.getCurrentPosition());
            }
        }, 100);
    }

    @Override
    public synchronized boolean isPlaying() {
        if (state == PlayerState.STARTED) return true;
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Reports a full buffer in every case, without asking the players.
        return 100;
    }

    public synchronized boolean canPause() {
        if (state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.COMPLETED) {
            return true;
        }
        return false;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    @Override
    public synchronized boolean isCompleted() {
        if (state == PlayerState.COMPLETED) return true;
        return false;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public synchronized void release() {
        state = PlayerState.END;
        primaryPlayer.release();
        if (hasSecondaryPlayer) {
            secondaryPlayer.release();
        }
    }

    public synchronized void reset() {
        state = PlayerState.IDLE;
        primaryPlayer.reset();
        if (hasSecondaryPlayer) {
            secondaryPlayer.reset();
        }
    }

    public synchronized void setDataSources(String primaryPath, String secondaryPath)
            throws IOException {
        Norratia.Logger.verbose("ReplayPlayerControl", "setDataSource("+primaryPath+")");
        // The state is set to ERROR before the players are touched. If setDataSource throws
        // IOException, the exception therefore leaves the control in ERROR, and INITIALIZED is
        // reached only after the sources are set. A null secondary path releases the secondary
        // player and continues with the primary alone.
        if (state == PlayerState.IDLE) {
            state = PlayerState.ERROR;
            primaryPlayer.setDataSource(primaryPath);
            if (hasSecondaryPlayer) {
                if (secondaryPath != null) {
                    secondaryPlayer.setDataSource(secondaryPath);
                } else {
                    secondaryPlayer.release();
                    secondaryPlayer = null;
                    hasSecondaryPlayer = false;
                }
            }
            state = PlayerState.INITIALIZED;
        } else {
            Norratia.Logger.warn("ReplayPlayerControl",
                    "Could not set data source in state " + state + "!");
            state = PlayerState.ERROR;
        }
    }

    public synchronized void prepareAsync() {
        Norratia.Logger.verbose("ReplayPlayerControl", "prepareAsync()");
        if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED) {
            state = PlayerState.PREPARING;
            primaryPlayer.prepareAsync();
            if (hasSecondaryPlayer) {
                secondaryPlayer.prepareAsync();
            }
        } else {
            Norratia.Logger.warn("ReplayPlayerControl",
                    "Could not call prepareAsync() in state " + state + "!");
            state = PlayerState.ERROR;
        }
    }

    /**
     * Called once per player as each finishes preparing. For example, with two players: the
     * secondary reports first and only sets its flag. The primary then reports, both flags are
     * set, the state becomes PREPARED and the flags are cleared for the next cycle. With no
     * secondary player, the primary alone is enough.
     */
    public synchronized void onPlayerPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == primaryPlayer) {
            primaryPrepared = true;
        }
        if (mediaPlayer == secondaryPlayer) {
            secondaryPrepared = true;
        }
        if (primaryPrepared && (secondaryPrepared || !hasSecondaryPlayer)) {
            state = PlayerState.PREPARED;
            primaryPrepared = false;
            secondaryPrepared = false;
        }
    }

    public boolean isPrepared() {
        if (state == PlayerState.PREPARED) return true;
        return false;
    }

    /**
     * Sets COMPLETED whatever the current state; from COMPLETED, start, pause and seekTo are still
     * accepted.
     */
    public synchronized void markCompleted() {
        state = PlayerState.COMPLETED;
    }

    public synchronized void onSeekCompleted() {
        Norratia.Logger.verbose("ReplayPlayerControl", "onSeekComplete");
    }

    /**
     * For MEDIA_ERROR_UNKNOWN, returns true, telling MediaPlayer the error was handled, and leaves
     * the state unchanged. Any other code moves to ERROR and returns false, after which
     * MediaPlayer calls its completion listener.
     */
    public synchronized boolean handleError(int what) {
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) return true;
        state = PlayerState.ERROR;
        return false;
    }
}
