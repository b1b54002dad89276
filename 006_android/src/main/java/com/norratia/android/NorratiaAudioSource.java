/*
 * Adapts the native circular audio buffer to the AudioSource interface: start and stop switch the
 * buffer on and off, the static writeAudioData feeds it, and obtainAudioSamples drains it.
 */
package com.norratia.android;

import java.nio.ByteBuffer;

final class NorratiaAudioSource implements AudioSource {
	private int sampleRate;
	private int numChannels;

	NorratiaAudioSource(int _sampleRate, int _numChannels) {
		sampleRate = _sampleRate;
		numChannels = _numChannels;
		NorratiaNative.setNumChannels(_numChannels, _numChannels);
	}

	@Override
	public final int getSampleRate() {
		return sampleRate;
	}

	@Override
	public final int getNumChannels() {
		return numChannels;
	}

	@Override
	public final int getNumBytesPerChannel() {
		// Two bytes per channel value, so each four-byte sample counted below holds two channel
		// values.
		return 2;
	}

	@Override
	public final void start() {
		NorratiaNative.setCircularBufferEnabled(true);
	}

	@Override
	public final void stop() {
		NorratiaNative.setCircularBufferEnabled(false);
	}

	@Override
	public final void skip() {
	}

	// Samples are counted as four bytes each.
	@Override
	public final int getNumAudioSamplesReady() {
		int numBytes = NorratiaNative.getNumAudioBytesFromCircularBuffer();
		// Integer division drops a partial sample, so 10 ready bytes give 2 samples.
		int numSamples = numBytes / 4;
		return numSamples;
	}

	@Override
	public final void obtainAudioSamples(ByteBuffer buffer, int numSamplesToObtain) {
		// Shifting left by 2 multiplies by four, the inverse of the count above, so 3 samples
		// request 12 bytes.
		int numBytesToObtain = numSamplesToObtain << 2;
		NorratiaNative.obtainAudioBytes(buffer, numBytesToObtain);
	}

	final static void writeAudioData(float[] data, int length) {
		NorratiaNative.writeAudioData(data, length);
	}
}
