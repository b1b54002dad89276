/*
 * Wraps one or two MediaPlayers behind the VideoPlayer interface and keeps its own copy of the
 * player lifecycle in `state`, so calls made at the wrong time are refused instead of reaching the
 * players. Each control call checks `state`; a valid call is forwarded to the primary player and,
 * in dual mode, to the secondary one, while an invalid call is logged and moves the control to
 * ERROR. The required order is setDataSource in IDLE, then prepareAsync, then onPrepared from each
 * player in use, and only then start, pause and seekTo. Duration and position come from the
 * primary player alone, and the secondary one is brought to the primary's position by a delayed
 * seek. reset returns the control to IDLE and release ends it in END.
 */
package com.norratia.android.ui.adapters;

import android.media.MediaPlayer;
import android.os.Handler;

import com.norratia.android.Norratia.Logger;

import com.norratia.android.ui.components.VideoPlayer;

import java.io.IOException;

public final class ReplayPlayerControl implements VideoPlayer {
  private MediaPlayer primaryPlayer;
  private MediaPlayer secondaryPlayer;
  private boolean dualPlayer;
  private State state;
  private boolean primaryPrepared;
  private boolean secondaryPrepared;
  
  /**
   * Dual mode is on only when a secondary player is passed in; with null, every call below touches
   * the primary player alone.
   */
  public ReplayPlayerControl(MediaPlayer primaryPlayer, MediaPlayer secondaryPlayer) {
    this.secondaryPlayer = null;
    this.dualPlayer = false;
    this.state = State.IDLE;
    this.primaryPrepared = false;
    this.secondaryPrepared = false;
    this.primaryPlayer = primaryPlayer;
    this.secondaryPlayer = secondaryPlayer;
    if (this.secondaryPlayer != null)
      this.dualPlayer = true; 
  }
  
  @Override
  public synchronized void start() {
    Logger.verbose("ReplayPlayerControl", "start()");
    // Starting is allowed again from COMPLETED, so playback can be restarted after the end. From
    // IDLE, for example, it only logs and sets ERROR, and start stays refused until reset brings
    // the control back to IDLE.
    if (this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED) {
      this.primaryPlayer.start();
      if (this.dualPlayer) {
        this.secondaryPlayer.start();
        // This runs after both players have started, so the delayed seek aligns a secondary player
        // that is already running.
        syncSecondary();
      } 
      this.state = State.STARTED;
    } else {
      Logger.warn("ReplayPlayerControl", "Could not start playback in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  @Override
  public synchronized void pause() {
    Logger.verbose("ReplayPlayerControl", "pause()");
    if (this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED) {
      this.state = State.PAUSED;
      this.primaryPlayer.pause();
      if (this.dualPlayer)
        this.secondaryPlayer.pause(); 
    } else {
      Logger.warn("ReplayPlayerControl", "Could not pause playback in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  @Override
  public synchronized int getDuration() {
    if (this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.STOPPED || this.state == State.COMPLETED)
      return this.primaryPlayer.getDuration(); 
    Logger.warn("ReplayPlayerControl", "Could not get duration in state " + this.state + "!");
    return -1;
  }
  
  @Override
  public synchronized int getCurrentPosition() {
    // ERROR and END are refused here; in IDLE the call still reaches the primary player.
    if (this.state == State.ERROR || this.state == State.END) {
      Logger.warn("ReplayPlayerControl", "Could not get current position in state " + this.state + "!");
      return -1;
    } 
    return this.primaryPlayer.getCurrentPosition();
  }
  
  @Override
  public synchronized void seekTo(int msec) {
    Logger.verbose("ReplayPlayerControl", "seekTo(" + msec + ")");
    if (this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED) {
      this.primaryPlayer.seekTo(msec);
      // In dual mode the secondary player is not sought directly; it follows through the delayed
      // position sync.
      if (this.dualPlayer)
        syncSecondary(); 
    } else {
      Logger.warn("ReplayPlayerControl", "Could not seek in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  // Shortly afterwards, moves the secondary player to the primary player's position while playing.
  private synchronized void syncSecondary() {
    if (!this.dualPlayer)
      return; 
    (new Handler()).postDelayed(new Runnable() {
          @Override
          public final void run() {
            if (ReplayPlayerControl.this.state == State.STARTED)
              ReplayPlayerControl.this.secondaryPlayer.seekTo(ReplayPlayerControl.this.primaryPlayer.getCurrentPosition()); 
          }
        },   100L);
  }
  
  @Override
  public synchronized boolean isPlaying() {
    return (this.state == State.STARTED);
  }
  
  @Override
  public final int getBufferPercentage() {
    return 100;
  }
  
  public synchronized boolean canPause() {
    return (this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED);
  }
  
  public final boolean canSeekBackward() {
    return true;
  }
  
  public final boolean canSeekForward() {
    return true;
  }
  
  public final int getAudioSessionId() {
    return 0;
  }
  
  public synchronized void release() {
    // END is set before the players are released, so later duration and position queries return -1
    // instead of reaching released players.
    this.state = State.END;
    this.primaryPlayer.release();
    if (this.dualPlayer)
      this.secondaryPlayer.release(); 
  }
  
  public synchronized void reset() {
    // IDLE is the only state setDataSource accepts, so reset must come before a new source can be
    // set.
    this.state = State.IDLE;
    this.primaryPlayer.reset();
    if (this.dualPlayer)
      this.secondaryPlayer.reset(); 
  }
  
  public synchronized void setDataSource(String primaryDataSource, String secondaryDataSource) throws IOException {
    Logger.verbose("ReplayPlayerControl", "setDataSource(" + primaryDataSource + ")");
    if (this.state == State.IDLE) {
      // ERROR is set before the calls, so if either setDataSource throws IOException the control
      // stays in ERROR. It reaches INITIALIZED only after both calls succeed.
      this.state = State.ERROR;
      this.primaryPlayer.setDataSource(primaryDataSource);
      if (this.dualPlayer) {
        // With a null secondary source, the control drops to single-player mode for the rest of
        // its life. The secondary player is released and cleared, so onPrepared then needs only
        // the primary player.
        if (secondaryDataSource == null) {
          this.secondaryPlayer.release();
          this.secondaryPlayer = null;
          this.dualPlayer = false;
        } else {
          this.secondaryPlayer.setDataSource(secondaryDataSource);
        } 
      }
      this.state = State.INITIALIZED;
    } else {
      Logger.warn("ReplayPlayerControl", "Could not set data source in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  public synchronized void prepareAsync() {
    Logger.verbose("ReplayPlayerControl", "prepareAsync()");
    if (this.state == State.INITIALIZED || this.state == State.STOPPED) {
      // The control stays in PREPARING until onPrepared has been called for each player in use.
      this.state = State.PREPARING;
      this.primaryPlayer.prepareAsync();
      if (this.dualPlayer)
        this.secondaryPlayer.prepareAsync(); 
    } else {
      Logger.warn("ReplayPlayerControl", "Could not call prepareAsync() in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  // The control counts as prepared once every player in use has reported ready.
  public final synchronized void onPrepared(MediaPlayer mp) {
    if (mp == this.primaryPlayer)
      this.primaryPrepared = true; 
    if (mp == this.secondaryPlayer)
      this.secondaryPrepared = true; 
    // In dual mode, if the primary player reports first, the control stays in PREPARING until the
    // secondary one reports. The flags are then cleared so a later preparation counts again from
    // zero.
    if (this.primaryPrepared && (this.secondaryPrepared || !this.dualPlayer)) {
      this.state = State.PREPARED;
      this.primaryPrepared = false;
      this.secondaryPrepared = false;
    } 
  }
  
  public final boolean isPrepared() {
    return (this.state == State.PREPARED);
  }
  
  public final synchronized boolean isFullscreen() {
    return (this.state == State.COMPLETED);
  }
  
  @Override
  public final synchronized boolean isCompleted() {
    return (this.state == State.COMPLETED);
  }

  
  public final synchronized void markCompleted() {
    // This is set only from outside. start, pause and seekTo still accept COMPLETED.
    this.state = State.COMPLETED;
  }
  
  public final synchronized void onSeekComplete() {
    Logger.verbose("ReplayPlayerControl", "onSeekComplete");
  }
  
  // Error code 1 is tolerated; any other code puts the control into the ERROR state.
  public final synchronized boolean handleError(int playerError) {
    if (playerError == 1)
      return true; 
    this.state = State.ERROR;
    return false;
  }
  
  enum State {
    IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END;
  }
}
