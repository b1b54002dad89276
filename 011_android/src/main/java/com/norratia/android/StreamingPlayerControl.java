/*
 * Wraps a MediaPlayer and tracks its own copy of the player's state, so calls made in the wrong
 * state are refused before they reach the player. Playback runs through setDataSource from IDLE,
 * then prepareAsync, then setPrepared once preparation ends, after which start, pause and seekTo
 * are allowed. reset returns to IDLE and release moves to END. A refused command logs and sets
 * ERROR, while a refused query returns -1. Outside code reports preparation, completion, buffering
 * and result codes through the setters, and the state reads and changes are synchronized on this
 * object.
 */
package com.norratia.android;

import android.media.MediaPlayer;
import android.view.Surface;

import com.norratia.android.ui.components.VideoPlayer;

import java.io.IOException;

public final class StreamingPlayerControl implements VideoPlayer {
	
	private MediaPlayer player;
	/**
	 * Kept in step by this class rather than read back from the player; isPlaying, canPause and
	 * isCompleted answer from it alone.
	 */
	private PlayerState state;
	private Surface surface;
	private int bufferPercentage;
	
	StreamingPlayerControl(MediaPlayer player) {
		state = PlayerState.IDLE;
		bufferPercentage = 0;
		this.player = player;
	}
	
	@Override
    public final synchronized void start() {
		Norratia.Logger.verbose("StreamingPlayerControl", "start()");
    	
    	// Allowed from PREPARED, STARTED, PAUSED or COMPLETED; for example, calling start() while
    	// PREPARING logs, sets ERROR and leaves the player untouched.
    	if (!(state == PlayerState.PREPARED || 
    			   state == PlayerState.STARTED ||
    			   state == PlayerState.PAUSED ||
    			   state == PlayerState.COMPLETED)) {
			Norratia.Logger.error("StreamingPlayerControl","Could not start playback in state " + state + "!");
    		state = PlayerState.ERROR;
    		return;
    	}
    	
    	state = PlayerState.STARTED;
    	player.start();
    }

	@Override
    public final synchronized void pause() {
		Norratia.Logger.verbose("StreamingPlayerControl", "pause()");
    	
    	if (!(state == PlayerState.STARTED ||
    			   state == PlayerState.PAUSED ||
    			   state == PlayerState.COMPLETED)) {
			Norratia.Logger.error("StreamingPlayerControl","Could not pause playback in state " + state + "!");
    		state = PlayerState.ERROR;
    		return;
    	}
    	
    	state = PlayerState.PAUSED;
    	player.pause();
    }

	@Override
    public final synchronized int getDuration() {
    	// Unlike start, a refused query returns -1 and keeps the current state.
    	if (!(state == PlayerState.PREPARED ||
    			   state == PlayerState.STARTED ||
    			   state == PlayerState.PAUSED ||
    			   state == PlayerState.STOPPED ||
    			   state == PlayerState.COMPLETED)) {
			Norratia.Logger.error("StreamingPlayerControl","Could not get duration in state " + state + "!");
    	   	return -1;
    	}
    	return player.getDuration();
    }

	@Override
    public final synchronized int getCurrentPosition() {
    	// ERROR and END block the position query; other states reach the player.
    	if (state == PlayerState.ERROR || state == PlayerState.END) {
			Norratia.Logger.error("StreamingPlayerControl","Could not get current position in state " + state + "!");
	       	return -1;
    	}
    	return player.getCurrentPosition();
    }

	@Override
    public final synchronized void seekTo(int pos) {
    	if (!(state == PlayerState.PREPARED ||
 			   state == PlayerState.STARTED ||
 			   state == PlayerState.PAUSED ||
 			   state == PlayerState.COMPLETED)) {
			Norratia.Logger.error("StreamingPlayerControl","Could not seek in state " + state + "!");
 	    	state = PlayerState.ERROR;
 	    	return;
 	   }
    	// Seeking leaves the state as it was, so a seek from COMPLETED stays COMPLETED.
    	player.seekTo(pos);
    }

	@Override
    public final synchronized boolean isPlaying() {
        return state == PlayerState.STARTED;
    }

	@Override
    public final int getBufferPercentage() {
        return bufferPercentage;
    }

	public final synchronized boolean canPause() {
        return (state == PlayerState.STARTED ||
				state == PlayerState.PAUSED ||
				state == PlayerState.COMPLETED);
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
	
	@Override
	public final synchronized boolean isCompleted() {
	  return state == PlayerState.COMPLETED;
	}
	
	public final synchronized void prepareAsync() {
		Norratia.Logger.verbose("StreamingPlayerControl", "prepareAsync()");
		
		if (!(state == PlayerState.INITIALIZED ||
				state == PlayerState.STOPPED)) {
			Norratia.Logger.error("StreamingPlayerControl","Could not call prepareAsync() in state " + state + "!");
	    	state = PlayerState.ERROR;
	    	return;
		}

		state = PlayerState.PREPARING;
		// PREPARING lasts until setPrepared is called, and start is refused until then.
		player.prepareAsync();
	}
	
	public final synchronized void setDataSource(String path) throws IOException {
		Norratia.Logger.verbose("StreamingPlayerControl", "setDataSource(" + path + ")");
		
		// Only IDLE accepts a source, so reset must come before a new source. If the player throws
		// IOException, the state stays IDLE.
		if(state == PlayerState.IDLE) {
			player.setDataSource(path);
			state = PlayerState.INITIALIZED;
		} else {
			Norratia.Logger.error("StreamingPlayerControl","Could not set data source in state " + state + "!");
			state = PlayerState.ERROR;
		}
	}
	
	public final synchronized void release() {
		state = PlayerState.END;
		player.release();
	}
	
	public final synchronized void reset() {
		state = PlayerState.IDLE;
		player.reset();
	}
	
	public final void setSurface(Surface sur) {
		surface = sur;
		player.setSurface(sur);
	}
	
	public final boolean hasSurface() {
		return (surface != null);
	}
	
	public final synchronized void setPrepared() {
		state = PlayerState.PREPARED;
	}
	
	public final synchronized void setCompleted() {
		state = PlayerState.COMPLETED;
	}
	
	public final void setBufferPercentage(int percent) {
		bufferPercentage = percent;
	}
	
	public final synchronized void showFirstFrame() {
		// Briefly starts and pauses the player only in PAUSED; the tracked state is not changed,
		// and any other state does nothing.
		if(state == PlayerState.PAUSED) {
			player.start();
			player.pause();
		}
	}
	
	public final synchronized boolean checkResultCode(int resultCode) {
		// 1 returns true; any other code, such as 0 or -1, sets ERROR and returns false.
		if(resultCode == 1) {
			return true;
		} else {
			state = PlayerState.ERROR;
			return false;
		}
	}
	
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
