package com.norratia.android.core;

import com.norratia.android.AudioSource;

/**
 * The encoder side of a clip that a ClipWriter writes: the game audio being recorded, the writer
 * of the audio track (null when the clip has none) and the length recorded so far.
 */
final class ClipEncoder {
	/** Feeds the game audio into the AAC codec; null when the clip has no audio track. */
	AudioWriter audioInput;
	/** The game audio source. */
	AudioSource audioRecord;
	/** The recorded length, in seconds. */
	double elapsedSeconds;
	/** The writer the encoded samples go to; a ClipWriter registers itself here. */
	ClipWriter output;

	/**
	 * Requires audioRecord to be set. A null audio source throws NullPointerException here.
	 */
	final int getChannelCount() {
		return audioRecord.getNumChannels();
	}
}
