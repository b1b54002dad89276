/*
 * Wraps one Android MediaPlayer behind the VideoPlayer interface and tracks the platform's
 * playback life cycle in the state field, so each call is checked against the states in which the
 * player accepts it. The expected order is setDataSource from IDLE, then the asynchronous prepare,
 * then start, pause and seekTo once onPrepared has set PREPARED; reset returns to IDLE and release
 * ends the player. A call made in the wrong state never reaches the player: it logs a warning and
 * sets ERROR instead. The player's callbacks drive the host fragment's spinner, controls, surface
 * size and readiness hooks.
 */
package com.norratia.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.view.Surface;

import java.io.IOException;
import com.norratia.android.ui.components.VideoPlayer;
import com.norratia.android.ui.util.TabBuilder;

final class MediaPlayerController implements OnBufferingUpdateListener,
		OnCompletionListener, OnErrorListener, OnInfoListener,
		OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener,
		VideoPlayer {

	/**
	 * States of the player's life cycle, kept here because each public call is allowed only in
	 * some of them; release sets END.
	 */
	enum PlayerState {
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END
	}

	/**
	 * IDLE matches a newly constructed MediaPlayer, so setDataSource is the first accepted call.
	 */
	private PlayerState state = PlayerState.IDLE;
	private VideoPlayerFragment host;
	private MediaPlayer mediaPlayer;
	/**
	 * Last percentage reported by onBufferingUpdate; it stays 0 until the first update arrives.
	 */
	private int bufferPercent = 0;
	private boolean fullscreen = true;
	/**
	 * Set by onError and cleared by reset, so that an onCompletion that follows an error ends in
	 * ERROR rather than COMPLETED.
	 */
	private boolean playerError = false;

	public MediaPlayerController(VideoPlayerFragment vpf) {
		host = vpf;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// This object receives every player callback, so the state changes made in onPrepared,
		// onCompletion and onError land on the same instance that issued the calls.
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
	}

	public final void disableFullscreen(boolean disable) {
		fullscreen = false;
	}

	public synchronized final void release() {
		Norratia.Logger.info("MediaPlayerController.release()");
		// END is set before the player is freed, and the method is synchronized like the checked
		// calls, so getCurrentPosition sees END and does not read the released player.
		state = PlayerState.END;
		mediaPlayer.release();
	}

	public final void setSurface(Surface surface) {
		mediaPlayer.setSurface(surface);
	}

	public synchronized final void prepare() {
		Norratia.Logger.info("MediaPlayerController.prepareAsync()");

		// A source must be set, or the player stopped, before prepareAsync; the spinner shown here
		// stays up until onPrepared hides it.
		if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED) {
			state = PlayerState.PREPARING;
			TabBuilder.showProgress(host.getVideoContainer());
			mediaPlayer.prepareAsync();
		} else {
			state = PlayerState.ERROR;
			Norratia.Logger
					.warn("PlayerFragmentMediaPlayer: could not call prepareAsync()!");
		}

	}

	public synchronized final void reset() {
		Norratia.Logger.info("MediaPlayerController.reset()");
		state = PlayerState.IDLE;
		playerError = false;
		mediaPlayer.reset();
	}

	public synchronized final void setDataSource(String path)
			throws IOException {
		Norratia.Logger
				.info("MediaPlayerController.setDataSource(" + path + ")");

		// A new source is accepted only from IDLE, so switching media needs reset first; if the
		// player throws IOException, the state stays IDLE because the assignment is skipped.
		if (state == PlayerState.IDLE) {
			mediaPlayer.setDataSource(path);
			state = PlayerState.INITIALIZED;
		} else {
			state = PlayerState.ERROR;
			Norratia.Logger
					.warn("PlayerFragmentMediaPlayer: could not set data source!");
		}
	}

	@Override
	public synchronized final void start() {
		Norratia.Logger.info("MediaPlayerController.start()");

		// STARTED is accepted so a repeated start is harmless, and COMPLETED so a finished clip
		// can be played again.
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED
				|| state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
			state = PlayerState.STARTED;
			mediaPlayer.start();
			host.getPlayerControls().show();
		} else {
			state = PlayerState.ERROR;
			Norratia.Logger
					.warn("PlayerFragmentMediaPlayer: could not start playback!");
		}
	}

	@Override
	public synchronized final void pause() {
		Norratia.Logger.info("MediaPlayerController.pause()");

		if (state == PlayerState.STARTED || state == PlayerState.PAUSED
				|| state == PlayerState.COMPLETED) {
			state = PlayerState.PAUSED;
			host.getPlayerControls().show(0);
			mediaPlayer.pause();
		} else {
			state = PlayerState.ERROR;
			Norratia.Logger
					.warn("PlayerFragmentMediaPlayer: could not pause playback!");
		}
	}

	@Override
	public synchronized final int getDuration() {

		// Outside these states the method returns -1 and, unlike getCurrentPosition, also sets
		// ERROR; a query made while still PREPARING therefore leaves ERROR until onPrepared or
		// reset changes it.
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED
				|| state == PlayerState.PAUSED || state == PlayerState.STOPPED
				|| state == PlayerState.COMPLETED) {
			return mediaPlayer.getDuration();
		} else {
			Norratia.Logger
					.warn("PlayerFragmentMediaPlayer: could not get duration in state "
							+ state + "!");
			state = PlayerState.ERROR;
			return -1;
		}
	}

	/**
	 * Checks for ERROR and END, so a released player is not read.
	 */
	@Override
	public synchronized final int getCurrentPosition() {
		if (state != PlayerState.ERROR && state != PlayerState.END) {
			return mediaPlayer.getCurrentPosition();
		} else {
			Norratia.Logger
					.warn("PlayerFragmentMediaPlayer: could not get current position!");
			return -1;
		}
	}

	@Override
	public synchronized final void seekTo(int position) {
		// The state is left unchanged; the seek finishes asynchronously in onSeekComplete.
		if (state == PlayerState.PREPARED || state == PlayerState.STARTED
				|| state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
			mediaPlayer.seekTo(position);
		} else {
			state = PlayerState.ERROR;
			Norratia.Logger
					.warn("PlayerFragmentMediaPlayer: could not seek!");
		}
	}

	@Override
	public final boolean isPlaying() {
		// Reads only the tracked state, not the player, and takes no lock.
		if (state == PlayerState.STARTED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCompleted() {
		if (state == PlayerState.COMPLETED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final int getBufferPercentage() {
		return bufferPercent;
	}

	public final boolean canPause() {
		// The same states that pause accepts.
		return (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED);
	}

	public final boolean isFullScreen() {
		return fullscreen;
	}

	public final void toggleFullScreen() {
		Norratia.Logger.info("MediaPlayerController.toggleFullscreen()");
		fullscreen = !fullscreen;
		// The host is told the new value after every toggle.
		host.onFullscreenChanged(fullscreen);
	}

	public synchronized final void onSeekComplete(MediaPlayer mp) {
		Norratia.Logger.verbose("MediaPlayerController",
				"onSeekComplete");

		// start it then pause it
		if (state == PlayerState.PAUSED) {
			mediaPlayer.start();
			mediaPlayer.pause();
		}

		// The controls re-read the position after every seek, whatever the state.
		host.getPlayerControls().setProgress();

	}

	public synchronized final void onPrepared(MediaPlayer mp) {
		Norratia.Logger.info("MediaPlayerController.onPrepared()");

		// PREPARED is set before the controls are wired up, so any getDuration or seekTo call they
		// make passes the state checks.
		state = PlayerState.PREPARED;

		host.getPlayerControls().setMediaPlayer(this);
		host.getPlayerControls().setAnchorView(host.getVideoContainer());
		TabBuilder.hideProgress(host.getVideoContainer());
		host.onAudioReady();

	}

	public synchronized final void onCompletion(MediaPlayer mp) {
		Norratia.Logger.info("MediaPlayerController.onCompletion()");
		// A completion that follows an error keeps ERROR, so start and pause stay refused until
		// reset.
		state = playerError ? PlayerState.ERROR : PlayerState.COMPLETED;
		host.resetPlayerState();
		host.onPlayerReady();
	}

	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		Norratia.Logger.info("MediaPlayerController.onBufferingUpdate(..., " + percent + ")");
		// Not synchronized; it only stores the value and asks the controls to redraw their
		// progress.
		bufferPercent = percent;
		host.playerControls.setProgress();
	}

	public final void onVideoSizeChanged(MediaPlayer mp,
			int videoWidth, int videoHeight) {

		Norratia.Logger.info("MediaPlayerController.onVideoSizeChanged(..., " + videoWidth + ", " + videoHeight + ")");

		// The host resizes the surface to the reported video size.
		host.updateSurface(videoWidth, videoHeight);
	}

	public synchronized final boolean onError(MediaPlayer mp, int what, int extra) {
		state = PlayerState.ERROR;
		playerError = true;
		// Returning true marks only MEDIA_ERROR_UNKNOWN as handled; for other codes false is
		// returned, and MediaPlayer then also calls onCompletion, which sees playerError.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			return true;
		}

		return false;
	}

	public final boolean onInfo(MediaPlayer mp, int what, int extra) {

		// Only the buffering start and end events are used, to show and hide the spinner; every
		// code returns false.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			TabBuilder.showProgress(host.getVideoContainer());
			break;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			TabBuilder.hideProgress(host.getVideoContainer());
			break;

		default:
			break;
		}

		return false;
	}
}
