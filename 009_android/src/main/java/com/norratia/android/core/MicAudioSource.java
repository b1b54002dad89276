/*
 * Captures mono 16-bit PCM at 44100 Hz through AudioRecord and hands it to callers as raw bytes.
 * start must come before reads, and stop releases the recorder for good.
 */
package com.norratia.android.core;

import android.media.AudioRecord;

import com.norratia.android.AudioSource;

import java.nio.ByteBuffer;

public final class MicAudioSource implements AudioSource {
    private AudioRecord recorder;
    private int sampleRate = 44100;
    private int channelConfig = 16;
    private int audioFormat = 2;
    private int bufferSize;
    private int lastReadCount;

    MicAudioSource(int deviceId) {
        // Buffer is the platform minimum for these settings or 65536 bytes, whichever is larger.
        this.bufferSize = Math.max(65536, AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat));
        this.recorder = new AudioRecord(1, this.sampleRate, this.channelConfig, this.audioFormat, this.bufferSize);
    }

    @Override
    public final int getSampleRate() {
        return this.sampleRate;
    }

    @Override
    public final int getNumChannels() {
        return 1;
    }

    @Override
    public final int getNumBytesPerChannel() {
        return 2;
    }

    @Override
    public final void start() {
        this.recorder.startRecording();
    }

    @Override
    public final void skip() {
    }

    @Override
    public final int getNumAudioSamplesReady() {
        // Reports samples as always ready, so callers read without checking.
        return Integer.MAX_VALUE;
    }

    public final void resetReadCount() {
        this.lastReadCount = 0;
    }

    public final int getReadCount() {
        return this.lastReadCount;
    }

    @Override
    public final void obtainAudioSamples(ByteBuffer dst, int numFrames) {
        // Requests frames × 2 bytes × 1 channel, e.g. 512 frames ask for 1024 bytes; the result,
        // bytes read or a negative AudioRecord error code, is kept for getReadCount.
        this.lastReadCount = this.recorder.read(dst, numFrames * this.getNumBytesPerChannel() * this.getNumChannels());
    }

    @Override
    public final void stop() {
        this.recorder.stop();
        this.recorder.release();
        // The recorder is released and cleared, so this source can't be started again.
        this.recorder = null;
    }
}
