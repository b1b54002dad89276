package com.norratia.android;

import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecPair;

/**
 * Base class for encoders.  It keeps a timer for the recorded output time that
 * leaves out the time spent paused.
 */
abstract class EncoderTimer {
    /**
     * Starts the encoder.
     */
    abstract void start();

    /**
     * Stops the encoder.
     */
    abstract void stop();

    /**
     * Releases the resources held by the encoder.
     */
    abstract void release();

    /**
     * Returns true if this encoder is ready to receive input.
     */
    abstract boolean isReady();

    /**
     * Returns true if this encoder is enabled.
     */
    abstract boolean isEnabled();

    /**
     * Encodes a frame drawn into the given surface.
     *
     * @param surface Surface holding the frame.
     * @param timeNanos Timestamp (in nanos)
     * @return True if the frame was handled.
     */
    abstract boolean encodeFrame(OffscreenSurface surface, long timeNanos);


    abstract int[] getColorFormats();

    abstract boolean configure(CodecPair codecFrame, Dimensions size);


    // Total time tracked by this timer, without the time spent paused.
    private long totalNanos;

    // Total time at the first frame; the returned offsets count from here.
    private long startNanos;

    // The last time reported.
    private long lastNanos;

    // Whether currently paused.
    private boolean paused;

    /**
     * Resets the encoder's timer.
     */
    protected final void resetTimer() {
        paused = false;
        totalNanos = 0;
        startNanos = 0;
        lastNanos = System.nanoTime();
    }

    /**
     * Advances the internal timer and returns the time elapsed since the
     * first frame.
     */
    protected final long advanceTimer(long timeNanos) {
        // Only the time since the last report is added. resume() moves lastNanos to now, so the
        // paused span is never counted.
        long newTotalNanos = totalNanos + (timeNanos - lastNanos);

        // When we first begin recording, set the start point to the current time.
        if (startNanos == 0) {
            startNanos = newTotalNanos;
        }

        // Update.
        lastNanos = timeNanos;
        totalNanos = newTotalNanos;
        return totalNanos - startNanos;
    }

    // Returns total number of elapsed recorded seconds.
    final double getElapsedSeconds() {
        return 1e-9 * totalNanos;
    }

    /**
     * Pause only sets a flag; the skipped time is dropped when resume() resets lastNanos.
     */
    final void pause() {
        paused = true;
    }

    final void resume() {
        // Calling resume without a pause leaves the timer untouched. The paused flag is not
        // cleared here.
        if (paused)
            lastNanos = System.nanoTime();
    }
}
