/*
 * Video codec input that hands drawing to an EncodeThread built around itself. For each frame,
 * encodeFrame enqueues a draw of the source into the codec frame region, followed by a Timestamp.
 * queueFrame presents a frame with a given timestamp.
 */
package com.norratia.android;

import com.norratia.android.core.EncodeThread;
import com.norratia.android.core.Timestamp;

final class AsyncCodecInput extends AbstractCodecInput {
	private EncodeThread inputThread;

	AsyncCodecInput(GlShaderRenderer config, SyncSignal signal) {
		super(config, signal);

	}

	@Override
	final void start() {
		// The timer is reset before the thread starts, so presentation times count from this
		// start.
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
			// Waits for the thread to end; an interrupt is logged and stop returns.
			inputThread.join();
		} catch (InterruptedException e) {
			Norratia.Logger.error("Asynchronous codec input shutdown interrupted.");
			e.printStackTrace();
		}
	}

	@Override
	final boolean encodeFrame(OffscreenSurface source, long timestamp) {
		// A null source or missing surface enqueues nothing.
		if (source == null || !isReady()) {
			return false;
		}

		Runnable frameRequest = () -> config.draw(false, false, source, frameInfo);
		// The draw is queued before its timestamp, so that order on the thread is kept.
		inputThread.enqueue(frameRequest);

		Timestamp submitFrameRequest = new Timestamp(timestamp);
		inputThread.enqueue(submitFrameRequest);

		return true;
	}
	
	@Override
	public final void queueFrame(Timestamp timestampRequest) {
		presentFrame(timestampRequest);
	}

}
