/*
 * Keeps a pausable clock for encoder timestamps: reset marks the origin, updateTimestamp moves the
 * last mark while running, and accumulate adds each interval.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

abstract class MediaClock {
  private long startNanos, lastNanos, accumulatedNanos;

  private boolean running;

  abstract boolean initialize(final CodecPair config, final Dimensions colorSize);
  abstract void start();

  abstract boolean renderFrame(final RenderTarget copyTo, final long nanosTimestamp);

  protected final void reset() {
    running = false;
    startNanos = accumulatedNanos = 0;
    lastNanos = System.nanoTime();
  }

  final void resume() {
    running = true;
  }

  final void updateTimestamp() {
    if (running) {
      lastNanos = System.nanoTime();
    }
  }

  /**
   * Returns the accumulated time in seconds
   */
  final double getElapsedSeconds() { return 1e-9d * (double)accumulatedNanos; }

  // Adds the time since the last call and returns nanoseconds since the first accumulated value.
  protected final long accumulate(final long systemNanos) {
    // Example after reset at time L: accumulate(L+5ms) adds 5ms, stores it as startNanos and
    // returns 0; accumulate(L+38ms) then returns 33ms. A first interval of exactly 0 leaves
    // startNanos at 0 until the next call.
    accumulatedNanos += (systemNanos - lastNanos);
    if (startNanos == 0) { startNanos = accumulatedNanos; }
    lastNanos = systemNanos;
    return accumulatedNanos - startNanos;
  }

  abstract void release();
  abstract void stop();
  abstract boolean isReady();
  abstract int[] getColorFormats();
}
