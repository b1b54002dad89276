/*
 * Wraps an Android MediaPlayer for a PlayerFragment host and tracks its lifecycle in the state
 * field, so each call reaches the player only in the states this wrapper accepts. Most calls made
 * in any other state log a warning and set ERROR instead; getCurrentPosition only returns -1. The
 * expected order is reset or a new instance (IDLE), setDataSource, prepare, then start once
 * onPrepared has run, because onPrepared hands this object to the host's controls. Player
 * callbacks update the state, the buffer percentage and the host's progress indicator, controls
 * and surface size. The methods that change the state are synchronized on this object.
 */
package com.norratia.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.IOException;

import common.ui.view.util.NetworkUtils;

final class MediaPlayerController implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, PlayerControls.MediaPlayerControl
{
	/**
	 * Starts true. toggleFullscreen flips it and tells the host, while disableFullscreen clears it
	 * without notifying the host.
	 */
	private boolean fullscreen;
	private PlayerFragment host;
	/**
	 * Last percentage reported by onBufferingUpdate, returned to the controls through
	 * getBufferPercent; 0 until the first update.
	 */
	private int bufferPercent = 0;

	private MediaPlayer mediaPlayer;

	/**
	 * The wrapper assigns every value except STOPPED, which prepare and getDuration still accept.
	 */
	enum PlayerState
	{
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END
	};

	private PlayerState state = PlayerState.IDLE;

	/**
	 * A new MediaPlayer starts in IDLE, matching the initial state field, and this object is
	 * registered for all seven player callbacks.
	 */
	public MediaPlayerController(PlayerFragment host)
	{
		this.fullscreen = true;

		this.host = host;

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnBufferingUpdateListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnInfoListener(this);
		this.mediaPlayer.setOnVideoSizeChangedListener(this);
	}

	public void disableFullscreen(boolean isLocked)
	{
		this.fullscreen = false;
	}

	/**
	 * After END no guarded call is accepted, so start, pause, seekTo, prepare and setDataSource
	 * all fall into their ERROR branches.
	 */
	public synchronized void release()
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.release()");
		state = PlayerState.END;
		mediaPlayer.release();
	}

	public void setSurface(Surface s)
	{
		mediaPlayer.setSurface(s);
	}

	/**
	 * Returns before preparation finishes. The state stays PREPARING until onPrepared, and start
	 * in PREPARING sets ERROR, so playback has to wait for that callback.
	 */
	public synchronized void prepare()
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.prepareAsync()");

		if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED)
		{
			state = PlayerState.PREPARING;

			FrameLayout videoSurfaceContainer = host.getVideoSurfaceContainer();
			NetworkUtils.showProgress(videoSurfaceContainer);

			mediaPlayer.prepareAsync();
		}
		else
		{
			state = PlayerState.ERROR;
			Norratia.NorratiaLog.warn("PlayerFragmentMediaPlayer: could not call prepareAsync()!");
		}
	}

	/**
	 * Allowed from any state and the only way out of ERROR here, because setDataSource accepts
	 * IDLE only.
	 */
	public synchronized void reset()
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.reset()");
		state = PlayerState.IDLE;
		mediaPlayer.reset();
	}

	/**
	 * Outside IDLE this does not throw; it sets ERROR and logs, so a second source needs reset
	 * first.
	 */
	public synchronized void setDataSource(String path) throws IOException
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.setDataSource(" + path + ")");

		if (state == PlayerState.IDLE)
		{
			// Set after the call, so a thrown IOException leaves the state at IDLE.
			mediaPlayer.setDataSource(path);
			state = PlayerState.INITIALIZED;
		}
		else
		{
			state = PlayerState.ERROR;
			Norratia.NorratiaLog.warn("PlayerFragmentMediaPlayer: could not set data source!");
		}
	}

	@Override
	public synchronized void start()
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.start()");

		// COMPLETED is accepted, so start after the end replays, and a repeated start while
		// STARTED is allowed too.
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED)
		{
			state = PlayerState.STARTED;
			mediaPlayer.start();
			host.getControls().show();

		}
		else
		{
			state = PlayerState.ERROR;
			Norratia.NorratiaLog.warn("PlayerFragmentMediaPlayer: could not start playback!");
		}
	}

	@Override
	public synchronized void pause()
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.pause()");

		// Pausing from COMPLETED moves to PAUSED, which start also accepts.
		if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED)
		{
			state = PlayerState.PAUSED;
			host.getControls().show(0);
			mediaPlayer.pause();
		}
		else
		{
			state = PlayerState.ERROR;
			Norratia.NorratiaLog.warn("PlayerFragmentMediaPlayer: could not pause playback!");
		}
	}

	@Override
	public synchronized int getDuration()
	{
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.STOPPED || state == PlayerState.COMPLETED)
		{
			return mediaPlayer.getDuration();
		}
		else
		{
			Norratia.NorratiaLog.warn("PlayerFragmentMediaPlayer: could not get duration in state " + state + "!");
			// Asking for the duration too early, for example during PREPARING, leaves the wrapper
			// in ERROR until reset.
			state = PlayerState.ERROR;
			return -1;
		}
	}

	@Override
	public synchronized int getCurrentPosition()
	{
		// Allowed in every state except ERROR and END.
		if (state != PlayerState.ERROR && state != PlayerState.END)
		{
			return mediaPlayer.getCurrentPosition();
		}
		else
		{
			Norratia.NorratiaLog.warn("PlayerFragmentMediaPlayer: could not get current position!");
			return -1;
		}
	}

	@Override
	public synchronized void seekTo(int msec)
	{
		// The state is not changed here; the player reports the finished seek through
		// onSeekComplete.
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED)
		{
			mediaPlayer.seekTo(msec);
		}
		else
		{
			state = PlayerState.ERROR;
			Norratia.NorratiaLog.warn("PlayerFragmentMediaPlayer: could not seek!");
			return;
		}
	}

	@Override
	public boolean isPlaying()
	{
		return state == PlayerState.STARTED;
	}

	@Override
	public boolean isCompleted()
	{
		return state == PlayerState.COMPLETED;
	}

	@Override
	public int getBufferPercent()
	{
		return bufferPercent;
	}

	@Override
	public boolean hasStarted()
	{
		return state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED;
	}

	@Override
	public boolean isFullscreen()
	{
		return fullscreen;
	}

	@Override
	public void toggleFullscreen()
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.toggleFullscreen()");
		fullscreen = !fullscreen;
		host.onFullscreenChanged(fullscreen);
	}

	public synchronized void onSeekComplete(MediaPlayer mp)
	{
		// While PAUSED the player is started and paused again directly, bypassing the state
		// checks, so the state field stays PAUSED.
		Norratia.NorratiaLog.verboseTagged("MediaPlayerController", "onSeekComplete");

		if (state == PlayerState.PAUSED)
		{
			mediaPlayer.start();
			mediaPlayer.pause();
		}

		host.getControls().updateProgress();
	}

	/**
	 * Playback does not begin here; the host only gets its controls wired to this object and the
	 * progress indicator and controls hidden.
	 */
	public synchronized void onPrepared(MediaPlayer mp)
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.onPrepared()");
		state = PlayerState.PREPARED;

		host.getControls().setMediaPlayer(this);
		host.getControls().setAnchorView(host.getVideoSurfaceContainer());

		NetworkUtils.hideProgress(host.getVideoSurfaceContainer());

		host.hideControls();
	}

	public synchronized void onCompletion(MediaPlayer mp)
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.onCompletion()");
		// An ERROR state is kept, so a completion that follows an error is not reported as
		// COMPLETED.
		if (state != PlayerState.ERROR)
		{
			state = PlayerState.COMPLETED;
		}
		host.showControls();
		host.onPlayerReady();
	}

	/**
	 * Unsynchronized; it writes bufferPercent and refreshes the host's controls on every update.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.onBufferingUpdate(..., " + percent + ")");
		bufferPercent = percent;
		host.controls.updateProgress();
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		Norratia.NorratiaLog.verbose("MediaPlayerController.onVideoSizeChanged(..., " + width + ", " + height + ")");
		host.configureSurface(width, height);
	}

	public synchronized boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Every error code moves to ERROR before the return value is chosen.
		state = PlayerState.ERROR;

		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
		{
			// Returning true marks the error as handled. For other errors, false makes MediaPlayer
			// call onCompletion, which leaves the state at ERROR.
			return true;
		}

		return false;
	}

	/**
	 * Buffering start and end toggle the progress indicator over the video container; false is
	 * returned for every code.
	 */
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			{
				NetworkUtils.showProgress(host.getVideoSurfaceContainer());
				break;
			}
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			{
				NetworkUtils.hideProgress(host.getVideoSurfaceContainer());
				break;
			}
			default:
				break;
		}
		return false;
	}
}
