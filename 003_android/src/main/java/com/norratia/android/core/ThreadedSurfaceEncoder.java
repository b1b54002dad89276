/*
 * Runs surface encoding on a background EncoderThread: submitFrame queues a draw request for the
 * source into the sink, followed by its timestamp, and encodeFrame stamps and swaps the input
 * surface. start and stop create and join the thread.
 */
package com.norratia.android.core;

final class ThreadedSurfaceEncoder extends SurfaceEncoder {
	private EncoderThread encoderThread;
	
	ThreadedSurfaceEncoder(ShaderBlitter owner, FrameSync frameSync) {
		super(owner, frameSync);
	}
	@Override
	final void start() {
		resetClock();
		
		encoderThread = new EncoderThread(this);
		synchronized (encoderThread) {
			encoderThread.start();
			encoderThread.awaitReady();
		}
	}
	
	@Override
	final void stop() {
		if ((encoderThread == null) || (!encoderThread.isAlive())) return;
		synchronized (encoderThread) {
			encoderThread.requestStop();
			encoderThread.awaitExit();
			encoderThread = null;
		}
	}

	@Override
	final boolean submitFrame(FramebufferTarget source, long elapsedNanos) {
		final EncoderThread thread = encoderThread;
		if (thread == null) return false;
		if (source == null) return false;
		if (!isReady()) return false;
	
		synchronized (thread) {
			if (!thread.isAlive()) return false;
			// Both items are queued under the thread's monitor, so another submitFrame cannot
			// place its items between a request and its timestamp.
			thread.queue(new FrameRequest(owner, false, source, sink));
			thread.queue(new LongValue(elapsedNanos));
		}
		return true;
	}

	@Override
	public final void encodeFrame(LongValue timestamp) {
		submitPacket(timestamp);
	}
}
