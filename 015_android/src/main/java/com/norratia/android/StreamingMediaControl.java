/*
 * Wraps a MediaPlayer and keeps its own copy of the player state, so each call is checked against
 * the states that call allows before it reaches the player. A call in a disallowed state is
 * logged, and for start, pause, seekTo, prepareAsync and setDataSource it also moves the wrapper
 * to ERROR without calling the player. The owner advances the state from player callbacks through
 * setPrepared, setCompleted and handleError. Duration and position reads return -1 when the state
 * does not allow them.
 */
package com.norratia.android;

import android.media.MediaPlayer;

import com.norratia.android.ui.components.VideoPlayer;

import java.io.IOException;

public final class StreamingMediaControl implements VideoPlayer
{
	private MediaPlayer player;
	/**
	 * Starts at IDLE, the only state setDataSource accepts, so a wrapper must be new or reset
	 * before a source is set.
	 */
	private PlayerState state = PlayerState.IDLE;
	/**
	 * Holds the last value given to setBufferPercentage, and stays 0 until the first update.
	 */
	private int bufferPercentage = 0;

	StreamingMediaControl(MediaPlayer playerControl)
	{
		this.player = playerControl;
	}

	@Override
	public final synchronized void start()
	{
		Norratia.Logger.verbose("StreamingPlayerControl", "start()");

		// Accepting COMPLETED lets a finished clip be started again.
		if (this.state == PlayerState.PREPARED || this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED || this.state == PlayerState.COMPLETED)
		{
			this.state = PlayerState.STARTED;
			this.player.start();
		}
		else
		{
			Norratia.Logger.warn("StreamingPlayerControl", "Could not start playback in state " + this.state + "!");
			this.state = PlayerState.ERROR;
		}
	}

	@Override
	public final synchronized void pause()
	{
		Norratia.Logger.verbose("StreamingPlayerControl", "pause()");

		if (this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED || this.state == PlayerState.COMPLETED)
		{
			this.state = PlayerState.PAUSED;
			this.player.pause();
		}
		else
		{
			Norratia.Logger.warn("StreamingPlayerControl", "Could not pause playback in state " + this.state + "!");
			this.state = PlayerState.ERROR;
		}
	}

	@Override
	public final synchronized int getDuration()
	{
		if (this.state == PlayerState.PREPARED || this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED || this.state == PlayerState.STOPPED || this.state == PlayerState.COMPLETED)
			return this.player.getDuration();

		Norratia.Logger.warn("StreamingPlayerControl", "Could not get duration in state " + this.state + "!");
		return -1;
	}

	@Override
	public final synchronized int getCurrentPosition()
	{
		// Position is allowed in every state except ERROR and END. This is wider than getDuration,
		// which also refuses IDLE, INITIALIZED and PREPARING.
		if (this.state != PlayerState.ERROR && this.state != PlayerState.END)
			return this.player.getCurrentPosition();

		Norratia.Logger.warn("StreamingPlayerControl", "Could not get current position in state " + this.state + "!");
		return -1;
	}

	@Override
	public final synchronized void seekTo(int i)
	{
		// A successful seek leaves the tracked state unchanged.
		if (this.state == PlayerState.PREPARED || this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED || this.state == PlayerState.COMPLETED)
			this.player.seekTo(i);
		else
		{
			Norratia.Logger.warn("StreamingPlayerControl", "Could not seek in state " + this.state + "!");
			this.state = PlayerState.ERROR;
		}
	}
	@Override
	public final synchronized boolean isPlaying() {
		return this.state == PlayerState.STARTED;
	}

	@Override
	public final int getBufferPercentage() {
		return this.bufferPercentage;
	}

	public final synchronized boolean canPause()
	{
		if (this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED || this.state == PlayerState.COMPLETED)
			return true;

		return false;
	}

	public final boolean canSeekBackward()
	{
		return true;
	}

	public final boolean canSeekForward()
	{
		return true;
	}

	@Override
	public final synchronized boolean isCompleted()
	{
		if (this.state == PlayerState.COMPLETED)
			return true;

		return false;
	}

	public final synchronized void prepareAsync()
	{
		Norratia.Logger.verbose("StreamingPlayerControl", "prepareAsync()");

		// The usual path is IDLE, then setDataSource to INITIALIZED, then this call to PREPARING;
		// setPrepared later moves it to PREPARED from the prepared callback.
		if (this.state == PlayerState.INITIALIZED || this.state == PlayerState.STOPPED)
		{
			this.state = PlayerState.PREPARING;
			this.player.prepareAsync();
		}
		else
		{
			Norratia.Logger.warn("StreamingPlayerControl", "Could not call prepareAsync() in state " + this.state + "!");
			this.state = PlayerState.ERROR;
		}
	}

	public final synchronized void setDataSource(String path) throws IOException
	{
		Norratia.Logger.verbose("StreamingPlayerControl", "setDataSource(" + path + ")");

		if (this.state == PlayerState.IDLE)
		{
			// State is set after setDataSource, so if that throws the wrapper still reads IDLE.
			this.player.setDataSource(path);
			this.state = PlayerState.INITIALIZED;
		}
		else
		{
			Norratia.Logger.warn("StreamingPlayerControl", "Could not set data source in state " + this.state + "!");
			this.state = PlayerState.ERROR;
		}
	}

	public final synchronized void release()
	{
		// The state is set to END before release, so start, pause, seekTo and the getters refuse
		// the call instead of reaching the released player.
		this.state = PlayerState.END;
		this.player.release();
	}

	public final synchronized void reset()
	{
		this.state = PlayerState.IDLE;
		this.player.reset();
	}

	public final synchronized void setPrepared()
	{
		this.state = PlayerState.PREPARED;
	}

	public final synchronized void setCompleted()
	{
		this.state = PlayerState.COMPLETED;
	}

	public final void setBufferPercentage(int percentage)
	{
		this.bufferPercentage = percentage;
	}

	public final synchronized void primeForPlayback()
	{
		// Runs only in PAUSED. It calls start and then pause right away and leaves the tracked
		// state as it was.
		if (this.state == PlayerState.PAUSED)
		{
			this.player.start();
			this.player.pause();
		}
	}

	public final synchronized boolean handleError(int what)
	{
		// MEDIA_ERROR_UNKNOWN is reported as handled and leaves the state alone. Any other code
		// moves to ERROR and returns false, which under MediaPlayer's contract makes the player
		// call its completion listener.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
		{
			return true;
		}

		this.state = PlayerState.ERROR;

		return false;
	}

	public final int getAudioSessionId() {
		return 0;
	}

	enum PlayerState
	{
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END;
	}
}
