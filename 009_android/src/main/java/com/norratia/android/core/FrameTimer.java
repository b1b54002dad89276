package com.norratia.android.core;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;

/**
 * Recording clock that advances only by ticks, excluding time spent paused.
 */
final class FrameTimer {
	private boolean paused = false;
	private long pauseStart = -1L;
	private long elapsed = 0L;
	private long lastTick = -1L;
	/**
	 * Read once at construction; later frame rate changes have no effect.
	 */
	private long frameInterval = (long) (1E09 / NorratiaSettings.getVideoFps());

	final synchronized void pause() {
		if (!paused) {
			pauseStart = System.nanoTime();
			paused = true;
		}
	}

	// Shifts the last tick forward by the time spent paused
	final synchronized void resume() {
		if (paused) {
			// Keeps the gap from the last tick to the pause, so the next tick does not count the
			// pause.
			// A frame let through just before the pause may tick after pauseStart: no gap then.
			lastTick = lastTick < 0L ? lastTick : System.nanoTime() - Math.max(0L, pauseStart - lastTick);
			paused = false;
		}
	}

	final synchronized long tick() {
		long now = System.nanoTime();
		if (lastTick < 0L) {
			// The first tick counts as one full frame interval.
			lastTick = now - frameInterval;
		}
		elapsed += now - lastTick;
		lastTick = now;
		return elapsed;
	}

	final synchronized long getElapsedNanos() {
		return elapsed;
	}

	final synchronized boolean isPaused() {
		return paused;
	}

	final synchronized boolean isFrameDue() {
		if (System.nanoTime() - lastTick > frameInterval) {
			return true;
		}
		return false;
	}
}
