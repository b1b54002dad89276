/*
 * Accumulates frame time in nanoseconds. Each tick adds the time since the previous tick to a
 * running total and returns it, and isFrameDue reports whether more than one frame interval has
 * passed since then. All methods are synchronized, so threads share one total.
 */
package com.norratia.android.core;

import com.norratia.android.Norratia;

final class FrameTimer
{
	private boolean running = false;
	private long startNanos;
	private long elapsedNanos;
	private long lastNanos;
	private long frameIntervalNanos;

	FrameTimer()
	{
		startNanos = -1L;
		elapsedNanos = 0L;
		lastNanos = -1L;
		// At 30 frames per second this is 1E9 / 30, truncated to 33,333,333 ns.
		frameIntervalNanos = ((long) (1E9D / Norratia.getVideoFrameRate()));
	}

	final synchronized void start()
	{
		if (!running)
		{
			startNanos = System.nanoTime();
			running = true;
		}
	}

	final synchronized void stop()
	{
		if (running)
		{
			long nanoTime = System.nanoTime();

			if (lastNanos < 0L)
			{
				lastNanos = (nanoTime - frameIntervalNanos);
			}
			else
			{
				lastNanos = (nanoTime - (startNanos - lastNanos));
			}

			running = false;
		}
	}

	final synchronized long tick()
	{
		long nanoTime = System.nanoTime();

		// With no earlier tick (-1), the first tick counts as exactly one frame interval.
		if (lastNanos < 0L)
		{
			lastNanos = (nanoTime - frameIntervalNanos);
		}

		elapsedNanos += (nanoTime - lastNanos);
		lastNanos = nanoTime;

		return elapsedNanos;
	}

	final synchronized long getElapsedNanos()
	{
		return elapsedNanos;
	}

	final synchronized boolean isRunning()
	{
		return running;
	}

	final synchronized boolean isFrameDue()
	{
		return (System.nanoTime() - lastNanos > frameIntervalNanos);
	}
}
