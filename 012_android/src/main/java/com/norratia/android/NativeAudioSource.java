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
        // Four bytes per sample frame, which is two 16-bit channels. For example, 4096 buffered
        // bytes give 1024 samples.
        return NorratiaNative.getNumAudioBytesFromCircularBuffer() / 4;
    }

    public void obtainAudioSamples(ByteBuffer result, int numberOfSamples) {
        // Shifting left by 2 converts samples to bytes, four bytes per sample frame, matching the
        // division above.
        NorratiaNative.obtainAudioBytes(result, numberOfSamples << 2);
    }

    public static void writeSamples(float[] newSamples, int numSamples) {
        NorratiaNative.writeAudioData(newSamples, numSamples);
    }
}
