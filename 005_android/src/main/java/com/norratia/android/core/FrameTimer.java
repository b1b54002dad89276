package com.norratia.android.core;

import com.norratia.android.Norratia;

/**
 * Tracks elapsed recording time as the sum of gaps between advance() calls; the first gap counts
 * as one frame interval.
 */
final class FrameTimer {
	private boolean running = false;
	private long startNanos = -1;
	private long elapsedNanos = 0;
	private long lastNanos = -1;
	private long stopNanos = -1;
	private long frameIntervalNanos = (long) (1000000000.0 / Norratia
			.getVideoFrameRate());

	final synchronized void start() {
		if (!running) {
			startNanos = System.nanoTime();
			if (stopNanos >= 0) {
				lastNanos += startNanos - stopNanos;
			}
			running = true;
		}
	}

	final synchronized void stop() {
		if (running) {
			long t = System.nanoTime();
			// Records the stop time so start() shifts lastNanos by the stopped time, so the next
			// advance() after a restart does not add the stopped time as one long frame.
			if (lastNanos < 0) {
				lastNanos = t - frameIntervalNanos;
			}
			// Cache stop time so start() can unskew last frame time.
			stopNanos = t;
			running = false;
		}
	}

	final synchronized long advance() {
		long t = System.nanoTime();
		if (lastNanos < 0) {
			lastNanos = t - frameIntervalNanos;
		}
		long dt = t - lastNanos;
		elapsedNanos += dt;
		lastNanos = t;

		return elapsedNanos;
	}

	final synchronized long getElapsedNanos() {
		return elapsedNanos;
	}

	final synchronized boolean isRunning() {
		return running;
	}

	final synchronized boolean isFrameDue() {
		long currentNanos = System.nanoTime();
		long durationNanos = currentNanos - lastNanos;
		// A frame is due once more than one frame interval has passed since the last advance().
		boolean due = durationNanos > frameIntervalNanos;

		return due;
	}
}
