/*
 * Shared frame clock and lifecycle contract for the video encoders. computeTimestamp turns capture
 * times into presentation times that start at zero and grow by at least 10 ms per frame.
 * reportTime forwards audio time to the throttle, when one exists. reset must run before the first
 * frame so that lastTime holds a real clock reading.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

abstract class EncoderClock {
    protected AVSyncThrottle sink;
    private long elapsed;
    private long lastTime;
    private long offset;
    private boolean paused;
    private long startTime;

    abstract boolean configure(CodecPair codecPair, Dimensions frameSize);

    abstract int[] getColorFormats();

    abstract boolean isReady();

    abstract void release();

    abstract void start();

    abstract void stop();

    abstract boolean encodeFrame(RenderTarget data, long systemTime);

    final void reportTime(double seconds) {
        if (this.sink != null) {
            this.sink.setAudioTime(seconds);
        }
    }

    protected final void reset() {
        this.paused = false;
        this.startTime = 0;
        this.elapsed = 0;
        this.lastTime = System.nanoTime();
    }

    // Advances the clock by at least 10 ms per frame and returns nanoseconds since the first frame.
    protected final long computeTimestamp(long systemTime) {
        // Example: after reset, a frame 4 ms later is clamped to 10,000,000 ns, becomes startTime
        // and returns 0. A frame 33 ms after that raises elapsed to 43,000,000 and returns
        // 33,000,000.
        long delta = systemTime - this.lastTime;
        if (delta < 10000000) {
            delta = 10000000;
        }
        long out = this.elapsed + delta;
        // A frame that arrives while paused jumps to offset, raised to at least elapsed, instead
        // of adding delta, so the output never goes backwards.
        if (this.paused) {
            this.paused = false;
            if (this.offset < this.elapsed) {
                this.offset = this.elapsed;
            }
            out = this.offset;
        }
        if (this.startTime == 0) {
            this.startTime = out;
        }
        this.lastTime = systemTime;
        this.elapsed = out;
        return out - this.startTime;
    }

    final double getSeconds() {
        return ((double) this.elapsed) * 1.0E-9d;
    }

    final void pause() {
        this.paused = true;
    }

    final void resume() {
        this.paused = false;
        // Restarting lastTime keeps the paused interval out of the next delta.
        this.lastTime = System.nanoTime();
    }

    final void setOffset(long offset) {
        this.offset = offset;
    }
}
