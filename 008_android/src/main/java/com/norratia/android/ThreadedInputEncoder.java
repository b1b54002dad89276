/*
 * Moves codec input drawing onto a dedicated EncodeThread: start launches it and waits for it,
 * encodeFrame queues a draw task and then its timestamp, and stop quits and joins the thread.
 */
package com.norratia.android;

import com.norratia.android.core.EncodeThread;
import com.norratia.android.core.Timestamp;

final class ThreadedInputEncoder extends EglInputEncoder {
	private EncodeThread inputThread;

	ThreadedInputEncoder(GlShaderRenderer session) {
		super(session);
	}

	@Override
	final void start() {
		resetTimer();
		Norratia.Logger.verbose("Starting codec input thread...");
		inputThread = new EncodeThread(this);
		inputThread.start();
		inputThread.awaitStart();
		inputThread.awaitStart();
		Norratia.Logger.verbose("...done starting input surface thread.");
	}

	@Override
	final void stop() {
		inputThread.quit();
		inputThread.quit();
		try {
			inputThread.join();
		} catch (InterruptedException e) {
			Norratia.Logger.verbose("Asynchronous codec input shutdown interrupted.");
			e.printStackTrace();
		}
	}

	@Override
	final boolean encodeFrame(OffscreenSurface captureBuffer, long timeNanos) {
		// Unlike the direct encoder, a skipped frame returns false.
		if (captureBuffer == null || !isReady()) {
			return false;
		}
		// The lambda reads the viewport field when it runs on the encode thread, not at enqueue
		// time.
		inputThread.enqueue(() -> session.draw(false, false, captureBuffer,
				viewport));
		inputThread.enqueue(new Timestamp(timeNanos));
		return true;
	}
}
