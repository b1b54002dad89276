package com.norratia.android;

import java.nio.ByteBuffer;

/**
 * A source of PCM audio for the recording. The audio encoder asks how many sample frames are
 * ready and then copies them into the codec's input buffers.
 */
public interface AudioSource {
	/**
	 * Samples per second of each channel.
	 */
	int getSampleRate();

	int getNumChannels();

	/**
	 * A frame takes this times getNumChannels bytes; 16-bit stereo gives 2 × 2 = 4.
	 */
	int getNumBytesPerChannel();

	void start();

	void stop();

	/**
	 * Drops the samples that are ready without returning them.
	 */
	void skip();

	/**
	 * @return The number of sample frames (one sample for every channel) ready to be obtained.
	 */
	int getNumAudioSamplesReady();

	/**
	 * Copies the given number of sample frames into the buffer at its position.
	 */
	void obtainAudioSamples(ByteBuffer buffer, int numSamples);
}
