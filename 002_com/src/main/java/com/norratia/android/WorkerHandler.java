package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base handler of the SDK worker threads. Messages go to processMessage while the SDK runs; once
 * the thread is quitting or Norratia is disabled they go to postProcessMessage, so a subclass can
 * still honour the few messages that must run (a stop, a fatal error). The message code
 * Integer.MAX_VALUE quits the looper.
 */
public class WorkerHandler extends Handler {
	/**
	 * Volatile so that a value written by another thread is seen when the next message is handled
	 * here.
	 */
	volatile boolean quitting = false;

	public WorkerHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// Checked before the quitting and fatal-error test, so this code stops the looper in every
		// state.
		if (msg.what == Integer.MAX_VALUE) {
			getLooper().quit();
			return;
		}
		try {
			if (quitting || Norratia.fatalError()) {
				postProcessMessage(msg);
			} else {
				processMessage(msg);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Exception caused norratia worker thread to shut down.");
		}
	}

	/**
	 * Handles a message while the SDK runs.
	 */
	public void processMessage(Message msg) {
	}

	/**
	 * Handles a message once the thread is quitting or Norratia is disabled.
	 */
	public void postProcessMessage(Message msg) {
	}
}
