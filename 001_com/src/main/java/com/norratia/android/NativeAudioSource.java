/*
 * Audio source backed by native code: start and stop switch a native circular buffer, and reads
 * take whole frames from it. Output is always two channels of 2-byte samples, so one frame is 4
 * bytes.
 */
package com.norratia.android;

import com.norratia.android.core.NorratiaNative;

import java.nio.ByteBuffer;

public final class NativeAudioSource implements AudioSource {
    private int sampleRate;
    private int numChannels;

    public NativeAudioSource(int sampleRate, int numChannels) {
        this.sampleRate = sampleRate;
        // The channel count is fixed at 2 whatever the argument; native code gets both the
        // requested count and 2.
        this.numChannels = 2;
        NorratiaNative.setNumChannels(numChannels, this.numChannels);
    }
	
	@Override
	public final int getSampleRate() {
		return this.sampleRate;
	}

	@Override
	public final int getNumChannels() {
		return this.numChannels;
	}
	
	@Override
	public final int getNumBytesPerChannel() {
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
	
	@Override
	public final int getNumAudioSamplesReady() {
		final int numBytesReady = NorratiaNative.getNumAudioBytesFromCircularBuffer();
		final int bytesPerFrame = 4;
		// Example: 4096 bytes ready divided by 4 bytes per frame gives 1024 samples.
		return numBytesReady / bytesPerFrame;
	}

	@Override
	public final void obtainAudioSamples(ByteBuffer buffer, int numSamplesRequested) {
        final int bytesPerFrame = 4;
        // Converts the frame count to bytes, so 256 samples request 1024 bytes.
        NorratiaNative.obtainAudioBytes(buffer, numSamplesRequested * bytesPerFrame);
	}

    static public void writeAudioData(final float[] audio, int numSamples)
    {
        NorratiaNative.writeAudioData(audio, numSamples);
    }
}
