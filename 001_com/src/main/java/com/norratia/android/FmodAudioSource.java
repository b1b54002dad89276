package com.norratia.android;

import com.norratia.android.core.NorratiaNative;

import java.nio.ByteBuffer;

public class FmodAudioSource implements AudioSource {

	public FmodAudioSource(int reportedSampleRate) {
	}

	public FmodAudioSource() {
	}

	/**
	 * FMOD's capture always delivers 2 channels at the rate getSampleRate reports, so the given
	 * rate and channel count are, as with the one-argument form, informational.
	 */
	public FmodAudioSource(int reportedSampleRate, int numChannels) {
		this(reportedSampleRate);
	}

	@Override
	public int getSampleRate() {
		return 24000;
	}

	@Override
	public int getNumChannels() {
		return 2;
	}

	@Override
	public int getNumBytesPerChannel() {
		return 2;
	}

	@Override
	public void start() {
		NorratiaNative.setCircularBufferEnabled(true);
	}

	@Override
	public void stop() {
		NorratiaNative.setCircularBufferEnabled(false);
	}

	@Override
	public void skip() {
		NorratiaNative.skipAudioBytes();
	}

	@Override
	public int getNumAudioSamplesReady() {
		// One sample frame is 2 channels of 2 bytes, so 4 bytes; a trailing partial frame is not
		// counted.
		return NorratiaNative.getNumAudioBytesReady() / 4;
	}

	@Override
	public void obtainAudioSamples(ByteBuffer byteBuffer, int samples) {
		// Converts frames to bytes (samples * 4), matching the frame size used in
		// getNumAudioSamplesReady.
		NorratiaNative.obtainAudioBytes(byteBuffer, samples << 2);
	}

}
