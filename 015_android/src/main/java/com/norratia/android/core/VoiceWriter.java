package com.norratia.android.core;

import com.norratia.android.Norratia;
import com.norratia.android.audio.VoiceTrackMixer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the microphone into a WAV file at outputPath (the voice overlay). A reader thread writes
 * the samples as they arrive; align pads silence when the file falls behind the recorded time,
 * so the voice stays in step with the video. Paused time is not recorded.
 */
final class VoiceWriter {
    /** The number of sample frames read from the microphone at a time. */
    private static final int READ_FRAMES = 512;

    String outputPath;

    private MicAudioSource microphone;
    private FileOutputStream out;
    private Thread reader;
    private final Object lock = new Object();
    private volatile boolean recording = false;
    private volatile boolean paused = false;
    private int bytesPerFrame;
    private long bytesWritten;
    private long startNanos;
    private long pauseStartNanos;
    private long pausedNanos;

    /**
     * Opens the microphone and the file, and writes a WAV header that stop completes.
     */
    final void open() throws IOException {
        this.microphone = new MicAudioSource(65536);
        // E.g. 1 channel of 2 bytes gives 2 bytes per frame.
        this.bytesPerFrame = this.microphone.getNumChannels() * this.microphone.getNumBytesPerChannel();
        this.out = new FileOutputStream(this.outputPath);
        VoiceTrackMixer.writeHeader(this.out, this.microphone.getSampleRate());
        this.bytesWritten = 0;
    }

    final void start() {
        this.microphone.start();
        // Taken after the microphone starts, so align measures from when capture begins.
        this.startNanos = System.nanoTime();
        this.pausedNanos = 0;
        this.paused = false;
        // Must be true before the reader starts, or readUntilStopped would exit at once.
        this.recording = true;
        this.reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readUntilStopped();
            }
        }, "voice-writer");
        this.reader.start();
    }

    final void pause() {
        synchronized (this.lock) {
            if (!this.paused) {
                // A repeated pause keeps the first start time.
                this.pauseStartNanos = System.nanoTime();
                this.paused = true;
            }
        }
    }

    final void resume() {
        synchronized (this.lock) {
            if (this.paused) {
                // Paused time adds up across pauses; resume without a pause does nothing.
                this.pausedNanos += System.nanoTime() - this.pauseStartNanos;
                this.paused = false;
            }
        }
    }

    /**
     * Pads the file with silence up to the time recorded so far, not counting pauses.
     */
    final void align() {
        synchronized (this.lock) {
            if (!this.recording || this.paused) {
                return;
            }
            long recordedNanos = System.nanoTime() - this.startNanos - this.pausedNanos;
            // Multiplied before dividing to keep the fraction. E.g. 2.5 s at 44100 Hz and 2 bytes
            // per frame gives 110250 frames, 220500 bytes. The product fits a long for about 58
            // hours at 44100 Hz.
            long expectedBytes = recordedNanos * this.microphone.getSampleRate() / 1000000000L * this.bytesPerFrame;
            if (this.bytesWritten < expectedBytes) {
                // expectedBytes is already a whole number of frames, so write drops nothing.
                write(new byte[(int) (expectedBytes - this.bytesWritten)], (int) (expectedBytes - this.bytesWritten));
            }
        }
    }

    /**
     * Stops the microphone and completes the WAV header with the size of the samples written.
     */
    final void stop() {
        // The reader sees this after its current read returns; join waits for that.
        this.recording = false;
        if (this.reader != null) {
            try {
                this.reader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.reader = null;
        }
        try {
            // Stopped only after the reader has ended, so no read runs on a stopped source.
            this.microphone.stop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            this.out.close();
            // The header is written after closing, with bytesWritten as the data size.
            VoiceTrackMixer.writeHeaderFile(this.outputPath, this.microphone.getSampleRate(), (int) this.bytesWritten);
        } catch (IOException e) {
            Norratia.Logger.warn("Something unexpected happened when stopping the voice track. This may lead to an incorrectly formatted .wav file.");
            e.printStackTrace();
        }
    }

    private void readUntilStopped() {
        // AudioRecord reads into a direct buffer, so the samples are copied out of it.
        ByteBuffer samples = ByteBuffer.allocateDirect(READ_FRAMES * this.bytesPerFrame);
        byte[] bytes = new byte[samples.capacity()];
        while (this.recording) {
            samples.clear();
            // Reset before each read, so getReadCount gives this read's byte count.
            this.microphone.resetReadCount();
            this.microphone.obtainAudioSamples(samples, READ_FRAMES);
            int count = this.microphone.getReadCount();
            if (count <= 0) {
                // Nothing was read (or the read failed); try again shortly.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            samples.get(bytes, 0, count);
            synchronized (this.lock) {
                // Samples read while paused are dropped, not held back.
                if (!this.paused) {
                    write(bytes, count);
                }
            }
        }
    }

    // Called with lock held; only whole sample frames are written.
    private void write(byte[] bytes, int count) {
        // E.g. count 1023 with 2 bytes per frame writes 1022.
        count -= count % this.bytesPerFrame;
        try {
            this.out.write(bytes, 0, count);
            this.bytesWritten += count;
        } catch (IOException e) {
            Norratia.Logger.warn("IOException while writing voice samples. Did you run out of room on your external storage?");
            e.printStackTrace();
            // Ends the reader loop and stops align from padding; the file keeps what was written.
            this.recording = false;
        }
    }
}
