package com.norratia.android;

import com.norratia.android.core.NorratiaNative;

import java.nio.ByteBuffer;

/**
 * Audio source backed by the native circular buffer. Samples are 16-bit, so 2 bytes per channel.
 */
public final class NativeAudioSource implements AudioSource {
    private int sampleRate;
    private int numChannels;

    public NativeAudioSource(int mSampleRate, int mNumChannels) {
        this.sampleRate = mSampleRate;
        this.numChannels = mNumChannels;

        // The channel count is passed for both arguments.
        NorratiaNative.setNumChannels(mNumChannels, mNumChannels);
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getNumChannels() {
        return this.numChannels;
    }

    public int getNumBytesPerChannel() {
        return 2;
    }

    public void start() {
        NorratiaNative.setCircularBufferEnabled(true);
    }

    public void stop() {
        NorratiaNative.setCircularBufferEnabled(false);
    }

    public void skip() {}

    public int getNumAudioSamplesReady() {
        // A sample frame holds one 16-bit value per channel. For example, with two channels 4096
        // buffered bytes give 1024 samples.
        return NorratiaNative.getNumAudioBytesFromCircularBuffer() / (this.numChannels * getNumBytesPerChannel());
    }

    public void obtainAudioSamples(ByteBuffer result, int numberOfSamples) {
        // Multiplying by the frame size converts samples to bytes, matching the
        // division above.
        NorratiaNative.obtainAudioBytes(result, numberOfSamples * this.numChannels * getNumBytesPerChannel());
    }

    public static void writeSamples(float[] newSamples, int numSamples) {
        NorratiaNative.writeAudioData(newSamples, numSamples);
    }
}
