package com.norratia.android;

/**
 * Encodes frames on a dedicated input thread, queueing a draw request followed by a submit request
 * for each frame.
 */
final class AsyncCodecInput extends AbstractCodecInput {
	private InputThread inputThread;

	AsyncCodecInput(GlShaderRenderer config, SyncSignal signal) {
		super(config, signal);

	}

	@Override
	final void startInput() {
		prepare();

		Norratia.Log.v("Starting codec input thread...");
		inputThread = new InputThread(this);
		inputThread.start();
		// Blocks until the thread runs and is ready, so encodeFrame never enqueues to a thread
		// that is not accepting work.
		inputThread.awaitStart();
		inputThread.awaitReady();
		Norratia.Log.v("...done starting input surface thread.");
	}

	@Override
	final void stopInput() {
		// The stop is requested before quitting, and join waits so no queued frame runs after this
		// returns.
		inputThread.requestStop();
		inputThread.quit();
		try {
			inputThread.join();
		} catch (InterruptedException e) {
			Norratia.Log.e("Asynchronous codec input shutdown interrupted.");
			e.printStackTrace();
		}
	}

	@Override
	final boolean encodeFrame(RenderTarget source, long timestamp) {
		if (source == null || !isReady()) {
			return false;
		}

		// The draw and the timestamp submit are queued in that order, so each frame is drawn
		// before it is presented.
		EncodeRequest frameRequest = new EncodeRequest(config, false, source, frameInfo);
		inputThread.enqueue(frameRequest);

		TimestampHolder submitFrameRequest = new TimestampHolder(timestamp);
		inputThread.enqueue(submitFrameRequest);

		return true;
	}
	
	@Override
	public final void submitFrame(TimestampHolder timestampRequest) {
		presentFrame(timestampRequest);
	}

}
