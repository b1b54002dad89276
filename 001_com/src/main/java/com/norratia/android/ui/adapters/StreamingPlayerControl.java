/*
 * Wraps a single streaming MediaPlayer behind the VideoPlayer interface, using the same state
 * gating as the replay control. A call made in the wrong state is logged and moves the control to
 * ERROR. The order is setSource in IDLE, then prepare, then markPrepared once the caller learns
 * the player is ready, and then start, pause and seekTo. The buffer level is not read from the
 * player; it is whatever the caller last passed to setBufferPercentage.
 */
package com.norratia.android.ui.adapters;

import android.media.MediaPlayer;

import com.norratia.android.Norratia.Logger;

import com.norratia.android.ui.components.VideoPlayer;

import java.io.IOException;

public final class StreamingPlayerControl implements VideoPlayer {
  private MediaPlayer player;
  
  private State state;
  
  private int bufferPercentage;
  
  public StreamingPlayerControl(MediaPlayer streamingPlayer) {
    this.state = State.IDLE;
    // Until the first setBufferPercentage call, the control reports 0 percent buffered.
    this.bufferPercentage = 0;
    this.player = streamingPlayer;
  }
  
  @Override
  public final synchronized void start() {
    Logger.verbose("StreamingPlayerControl", "start()");
    if (this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED) {
      this.state = State.STARTED;
      this.player.start();
    } else {
      Logger.warn("StreamingPlayerControl", "Could not start playback in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  @Override
  public final synchronized void pause() {
    Logger.verbose("StreamingPlayerControl", "pause()");
    if (this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED) {
      this.state = State.PAUSED;
      this.player.pause();
    } else {
      Logger.warn("StreamingPlayerControl", "Could not pause playback in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  @Override
  public final synchronized int getDuration() {
    if (this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.STOPPED || this.state == State.COMPLETED)
      return this.player.getDuration(); 
    Logger.warn("StreamingPlayerControl", "Could not get duration in state " + this.state + "!");
    return -1;
  }
  
  @Override
  public final synchronized int getCurrentPosition() {
    // Only ERROR and END are refused, so the query still reaches the player in IDLE or PREPARING.
    if (this.state == State.ERROR || this.state == State.END) {
      Logger.warn("StreamingPlayerControl", "Could not get current position in state " + this.state + "!");
      return -1;
    } 
    return this.player.getCurrentPosition();
  }
  
  @Override
  public final synchronized void seekTo(int msec) {
    if (this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED) {
      this.player.seekTo(msec);
    } else {
      Logger.warn("StreamingPlayerControl", "Could not seek in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  @Override
  public final synchronized boolean isPlaying() {
    return (this.state == State.STARTED);
  }
  
  @Override
  public final int getBufferPercentage() {
    return this.bufferPercentage;
  }
  
  public final synchronized boolean canPause() {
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
  
  /**
   * Preparation is asynchronous. The control stays in PREPARING until markPrepared is called, and
   * start is refused until then.
   */
  public final synchronized void prepare() {
    Logger.verbose("StreamingPlayerControl", "prepareAsync()");
    if (this.state == State.INITIALIZED || this.state == State.STOPPED) {
      this.state = State.PREPARING;
      this.player.prepareAsync();
    } else {
      Logger.warn("StreamingPlayerControl", "Could not call prepareAsync() in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  public final synchronized boolean isFullscreen() {
    return (this.state == State.COMPLETED);
  }
  
  @Override
  public final synchronized boolean isCompleted() {
    return (this.state == State.COMPLETED);
  }
  
  public final synchronized void setSource(String dataSource) throws IOException {
    Logger.verbose("StreamingPlayerControl", "setDataSource(" + dataSource + ")");
    if (this.state == State.IDLE) {
      // If setDataSource throws, the state is still IDLE, so setSource can be called again.
      this.player.setDataSource(dataSource);
      this.state = State.INITIALIZED;
    } else {
      Logger.warn("StreamingPlayerControl", "Could not set data source in state " + this.state + "!");
      this.state = State.ERROR;
    } 
  }
  
  public final synchronized void release() {
    // END is set first so later duration and position queries return -1 instead of touching the
    // released player.
    this.state = State.END;
    this.player.release();
  }
  
  public final synchronized void reset() {
    this.state = State.IDLE;
    this.player.reset();
  }
  
  /**
   * No current state is checked here. The caller must invoke this only after the player has
   * reported that it is prepared.
   */
  public final synchronized void markPrepared() {
    this.state = State.PREPARED;
  }
  
  public final synchronized void markCompleted() {
    this.state = State.COMPLETED;
  }
  
  public final void setBufferPercentage(int percentage) {
    // The value is stored as given, with no range check and without the instance lock.
    this.bufferPercentage = percentage;
  }
  
  // While paused, briefly starts and pauses the player again.
  public final synchronized void showFirstFrame() {
    // Only the player is touched here, so the control's state stays PAUSED.
    if (this.state == State.PAUSED) {
      this.player.start();
      this.player.pause();
    } 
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
