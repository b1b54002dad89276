package com.norratia.android;

/**
 * Hands frame drawing to a dedicated thread that owns the codec's input surface.
 */
final class ThreadedInputEncoder extends EglInputEncoder {
	private InputSurfaceThread inputThread;

	ThreadedInputEncoder(QuadRenderer session) {
		super(session);
	}

	@Override
	final void start() {
		resetTimer();
		Norratia.debugLog("Starting codec input thread...");
		inputThread = new InputSurfaceThread(this);
		inputThread.start();
		// start() blocks until the thread runs and the input surface exists, so encodeFrame can
		// use them at once.
		inputThread.awaitStart();
		inputThread.awaitInputSurface();
		Norratia.debugLog("...done starting input surface thread.");
	}

	@Override
	final void stop() {
		inputThread.requestStop();
		// Stops the looper as well as requesting stop, so join() does not wait on a thread blocked
		// in its message loop.
		inputThread.quitLooper();
		try {
			inputThread.join();
		} catch (InterruptedException e) {
			Norratia.debugLog("Asynchronous codec input shutdown interrupted.");
			e.printStackTrace();
		}
	}

	@Override
	final boolean encodeFrame(OffscreenSurface captureBuffer, long timeNanos) {
		if (captureBuffer == null || !isReady()) {
			return false;
		}
		// The frame must be queued before its timestamp; the thread handles them in that order.
		inputThread.enqueue(new EncodedFrame(session, false, captureBuffer,
				viewport));
		inputThread.enqueue(new Timestamp(timeNanos));
		return true;
	}
}
