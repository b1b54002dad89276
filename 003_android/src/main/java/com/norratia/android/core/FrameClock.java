/*
 * Turns caller-supplied frame times into increasing presentation times for the encoders: each
 * advance adds the gap since the previous call, at least 10 ms, to a running total and returns it
 * relative to the first frame's total. resetClock must run before the first advance; pause with
 * setOffset makes the next advance jump to a chosen total.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

abstract class FrameClock {
	private long lastNanos;
	private long accumulatedNanos;
	private long offsetNanos;
	private boolean paused;
	private long pausedNanos;
	private final long kMinFrameNanos = (long) 10E6;
	
	abstract boolean prepare(CodecPair input, Dimensions size);
	abstract void start();
	abstract void stop();
	abstract void release();
	abstract boolean isReady();
	abstract boolean submitFrame(FramebufferTarget source, long elapsedNanos);
	abstract int[] getSupportedTypes();
	
	protected final void resetClock() {
		paused = false;
		accumulatedNanos = 0;
		offsetNanos = 0;
		lastNanos = System.nanoTime();
	}
	
	protected final long advance(long elapsedNanos) {
		long frameDelta = elapsedNanos - lastNanos;
		if (frameDelta < kMinFrameNanos) frameDelta = kMinFrameNanos;
		long newElapsed = accumulatedNanos + frameDelta;
		if (paused) {
			paused = false;
			if (pausedNanos < accumulatedNanos) pausedNanos = accumulatedNanos;
			newElapsed = pausedNanos;
		}
		
		if (offsetNanos == 0) {
			offsetNanos = newElapsed;
		}
		
		lastNanos = elapsedNanos;
		accumulatedNanos = newElapsed;
		
		// With frames 16 ms apart, the first call returns 0 and the second 16 ms; frames 4 ms
		// apart are stretched to 10 ms each.
		return accumulatedNanos - offsetNanos;
	}
	
	final double getElapsedSeconds() {
		double elapsedSeconds = 1e-9 * accumulatedNanos;
		return elapsedSeconds;
	}
	final void pause() {
		paused = true;
	}
	final void resume() {
		paused = false;
		lastNanos = System.nanoTime();
	}
	final void setOffset(long elapsedNanos) {
		pausedNanos = elapsedNanos;
	}
}
