/*
 * Drives a video MediaPlayer and an optional voice MediaPlayer as one player, guarded by a
 * PlaybackState machine modelled on MediaPlayer's own states. Each command first checks the
 * current state, then acts on both players and moves the state. A command called in a state it
 * does not accept logs the problem and puts the control in ERROR. The expected order is
 * setDataSource in IDLE, then prepareAsync, then one onPlayerPrepared per player until the state
 * is PREPARED; after that come start, pause and seekTo, with reset returning to IDLE and release
 * ending in END. The voice track follows the video by being seeked to the video's position 100 ms
 * after a seek, and syncGeneration lets reset discard syncs that are still queued.
 */
package com.norratia.android;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;

public final class ReplayPlayerControl implements PlaybackControl {
    private MediaPlayer player;
    private MediaPlayer voicePlayer = null;
    /**
     * True only while a voice player exists; setDataSource clears it when no voice path is given.
     */
    private boolean hasVoice = false;
    /**
     * Kept only so hasSurface can report it; the voice player never gets the surface.
     */
    private Surface surface;
    private PlaybackState state = PlaybackState.IDLE;
    /**
     * Set by seekTo while paused; start reads it to bring the voice track to the new position on
     * resume.
     */
    private boolean seekPending = false;
    /**
     * Per-preparation flags, cleared again once both players are ready.
     */
    private boolean videoPrepared = false;
    private boolean voicePrepared = false;
    /**
     * Incremented by reset; a delayed sync runs only if the generation it captured still matches.
     */
    private int syncGeneration = 0;

    ReplayPlayerControl(MediaPlayer videoPlayer, MediaPlayer voicePlayer) {
        this.player = videoPlayer;
        this.voicePlayer = voicePlayer;
        if (this.voicePlayer != null) {
            hasVoice = true;
        }
    }

    @Override
    public synchronized void start() {
        Norratia.NorratiaLog.debug("ReplayPlayerControl", "start()");
        if (state == PlaybackState.PREPARED || state == PlaybackState.STARTED ||
            state == PlaybackState.PAUSED || state == PlaybackState.COMPLETED) {
            player.start();
            if (hasVoice) {
                // Each player resumes from its own position, so the voice track is resynced only
                // after a paused seek.
                voicePlayer.start();
            }

            // A seek made while paused has not yet been applied to the voice track.
            if (state == PlaybackState.PAUSED && seekPending) {
                syncVoicePlayer();
            }
            state = PlaybackState.STARTED;
        } else {
            Norratia.NorratiaLog.error("ReplayPlayerControl",
                "Could not start playback in state " + state + "!");
            // After an invalid start, most commands refuse to act until reset returns the control
            // to IDLE.
            state = PlaybackState.ERROR;
        }
    }

    @Override
    public synchronized void pause() {
        Norratia.NorratiaLog.debug("ReplayPlayerControl", "pause()");
        if (state == PlaybackState.STARTED || state == PlaybackState.PAUSED ||
            state == PlaybackState.COMPLETED) {
            state = PlaybackState.PAUSED;
            player.pause();
            if (hasVoice) {
                voicePlayer.pause();
            }
        } else {
            Norratia.NorratiaLog.error("ReplayPlayerControl",
                "Could not pause playback in state " + state + "!");
            state = PlaybackState.ERROR;
        }
    }

    @Override
    public synchronized int getDuration() {
        // -1 signals that the duration could not be queried in the current state.
        int duration = -1;
        if (state == PlaybackState.PREPARED || state == PlaybackState.STARTED ||
            state == PlaybackState.PAUSED || state == PlaybackState.STOPPED ||
            state == PlaybackState.COMPLETED) {
            // The duration comes from the video alone.
            duration = player.getDuration();
        } else {
            Norratia.NorratiaLog.error("ReplayPlayerControl",
                "Could not get duration in state " + state + "!");
        }
        return duration;
    }

    @Override
    public synchronized int getCurrentPosition() {
        int currentPosition;
        // Unlike the other queries, this asks the player in every state but ERROR and END,
        // including IDLE.
        if (state == PlaybackState.ERROR || state == PlaybackState.END) {
            Norratia.NorratiaLog.error("ReplayPlayerControl",
                "Could not get current position in state " + state + "!");
            currentPosition = -1;
        } else {
            currentPosition = player.getCurrentPosition();
        }
        return currentPosition;
    }

    @Override
    public synchronized void seekTo(int time) {
        Norratia.NorratiaLog.debug("ReplayPlayerControl", "seekTo(" + time + ")");
        if (state == PlaybackState.PREPARED || state == PlaybackState.STARTED ||
            state == PlaybackState.PAUSED || state == PlaybackState.COMPLETED) {
            player.seekTo(time);
            // Example: paused at 10 s, seekTo(30000) moves the video to 30 s at once and defers
            // the voice track; the next start resumes both players and schedules the voice sync.
            if (state == PlaybackState.PAUSED) {
                seekPending = true;
            } else {
                syncVoicePlayer();
            }
        } else {
            Norratia.NorratiaLog.error("ReplayPlayerControl",
                "Could not seek in state " + state + "!");
            state = PlaybackState.ERROR;
        }
    }

    // Moves the voice track to the video's position after a short delay.
    private synchronized void syncVoicePlayer() {
        if (!hasVoice) {
            return;
        }
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one; the Runnable runs on that thread.
        Handler handler = new Handler();
        // Captured so that a reset during the delay can be detected.
        final int generation = syncGeneration;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ReplayPlayerControl.this) {
                // A sync scheduled before a reset() belongs to the previous session and is dropped.
                if (generation != syncGeneration) {
                    return;
                }
                if (state == PlaybackState.PREPARED ||
                        state == PlaybackState.STARTED ||
                        state == PlaybackState.PAUSED ||
                        state == PlaybackState.COMPLETED) {
                    // Uses the video's position when the Runnable runs, 100 ms after scheduling,
                    // not the time originally requested.
                    voicePlayer.seekTo(player.getCurrentPosition());
                } else {
                    Norratia.NorratiaLog.error("ReplayPlayerControl",
                        "Could not seek in state " + state + "!");
                    state = PlaybackState.ERROR;
                }}}}, 100);
    }

    @Override
    public synchronized boolean isPlaying() {
        boolean isPlaying = false;
        if (state == PlaybackState.STARTED) {
            isPlaying = true;
        }
        return isPlaying;
    }

    @Override
    public int getBufferPercentage() {
        // Always reports full buffering, whatever the players have actually loaded.
        return 100;
    }

    public synchronized boolean canPause() {
        boolean canPause = false;
        if (state == PlaybackState.STARTED || state == PlaybackState.PAUSED ||
            state == PlaybackState.COMPLETED) {
            canPause = true;
        }
        return canPause;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    @Override
    public synchronized boolean isCompleted() {
        boolean isCompleted = false;
        if (state == PlaybackState.COMPLETED) {
            isCompleted = true;
        }
        return isCompleted;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public synchronized void release() {
        // Set before releasing, so later queries such as getCurrentPosition refuse to touch the
        // released players.
        state = PlaybackState.END;
        player.release();
        if (hasVoice) {
            voicePlayer.release();
        }

    }

    public synchronized void reset() {
        state = PlaybackState.IDLE;
        // Makes every delayed sync scheduled before this call return without acting.
        syncGeneration++;
        player.reset();
        if (hasVoice) {
            voicePlayer.reset();
        }
    }

    /**
     * Not synchronized, and only the video player receives the surface.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        player.setSurface(surface);
    }

    public boolean hasSurface() {
        boolean hasSurface = false;
        if (surface != null) {
            hasSurface = true;
        }
        return hasSurface;
    }

    public synchronized void prepareAsync() {
        Norratia.NorratiaLog.debug("ReplayPlayerControl", "prepareAsync()");
        if (state == PlaybackState.INITIALIZED || state == PlaybackState.STOPPED) {
            // Both players prepare asynchronously, and each reports back through onPlayerPrepared.
            state = PlaybackState.PREPARING;
            player.prepareAsync();
            if (hasVoice) {
                voicePlayer.prepareAsync();
            }
        } else {
            Norratia.NorratiaLog.error("ReplayPlayerControl",
                "Could not call prepareAsync() in state " + state + "!");
            state = PlaybackState.ERROR;
        }
    }

    public synchronized void onPlayerPrepared(MediaPlayer mp) {
        // Players are matched by identity; when there is no voice player, no call sets
        // voicePrepared.
        if (mp == player) {
            videoPrepared = true;
        }
        if (mp == voicePlayer) {
            voicePrepared = true;
        }
        // Example: the voice player is ready first, so only voicePrepared is set; when the video
        // is then ready, both flags are true, the state becomes PREPARED and the flags are cleared
        // for the next preparation.
        if (videoPrepared && (voicePrepared || !hasVoice)) {
            state = PlaybackState.PREPARED;
            videoPrepared = false;
            voicePrepared = false;
        }
    }

    public boolean isPrepared() {
        boolean isPrepared = false;
        if (state == PlaybackState.PREPARED) {
            isPrepared = true;
        }
        return isPrepared;
    }

    public synchronized void markCompleted() {
        // Sets COMPLETED in any state, including ERROR.
        state = PlaybackState.COMPLETED;
    }

    public synchronized void onSeekComplete() {
        Norratia.NorratiaLog.debug("ReplayPlayerControl", "onSeekComplete");
    }

    public synchronized boolean handleError(int error) {
        boolean handled = false;
        // Code 1 leaves the state unchanged and counts as handled; any other code moves the
        // control to ERROR.
        if (error == 1) {
            handled = true;
        } else {
            state = PlaybackState.ERROR;
        }
        return handled;
    }

    public synchronized void setDataSource(String videoPath, String voiceOverPath) throws IOException {
        Norratia.NorratiaLog.debug("ReplayPlayerControl", "setDataSource(" + videoPath + ")");
        if (state == PlaybackState.IDLE) {
            // Set to ERROR first so that if setDataSource throws, the control stays in ERROR; it
            // reaches INITIALIZED only when every source has been set.
            state = PlaybackState.ERROR;
            player.setDataSource(videoPath);
            if (hasVoice) {
                if (voiceOverPath != null) {
                    voicePlayer.setDataSource(voiceOverPath);
                } else {
                    // A voice player with no voice path is released and dropped, and the control
                    // continues video only.
                    voicePlayer.release();
                    voicePlayer = null;
                    hasVoice = false;
                }
            }
            state = PlaybackState.INITIALIZED;
        } else {
            Norratia.NorratiaLog.error("ReplayPlayerControl",
                "Could not set data source in state " + state + "!");
            state = PlaybackState.ERROR;
        }
    }

    enum PlaybackState {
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
