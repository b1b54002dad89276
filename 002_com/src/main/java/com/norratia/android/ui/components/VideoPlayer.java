package com.norratia.android.ui.components;

/**
 * The playback calls a media controller view makes on the player it drives.
 */
public interface VideoPlayer {
	void start();

	void pause();

	int getDuration();

	int getCurrentPosition();

	/**
	 * Takes a position in the unit getCurrentPosition and getDuration return.
	 */
	void seekTo(int position);

	boolean isPlaying();

	int getBufferPercentage();

	/**
	 * True once playback has reached the end of the video.
	 */
	boolean isCompleted();
}
