/*
 * Dispatches the worker's messages on its looper thread, turning each code into a RecordingWorker
 * call: 1 start, 2 pause, 3 resume, 4 stop, 5 the mode-0 UI, 6 the mode-1 UI and 7 a fatal error;
 * other codes are ignored.
 */
package com.norratia.android.core;

import android.os.Looper;
import android.os.Message;

import com.norratia.android.Norratia;
import com.norratia.android.SafeHandler;

final class WorkerHandler extends SafeHandler {
	private RecordingWorker worker;

	WorkerHandler(Looper looper, RecordingWorker kcw) {
		super(looper);
		worker = kcw;
	}

	@Override
	public final void processMessage(Message m) {
		int what = m.what;
		switch (what) {
			case 5:
				worker.showUi(0);
				break;
			case 6:
				worker.showUi(1);
				break;
			case 1:
				worker.startRecording();
				break;
			case 4:
				worker.stopRecording();
				break;
			case 2:
				worker.pauseRecording();
				break;
			case 3:
				worker.resumeRecording();
				break;
			case 7:
				Norratia.fatalError("Exception caused norratia worker thread to shut down.");
				break;
			default:
				break;
		}
	}

	@Override
	public final void handleFallbackMessage(Message m) {
		// The fallback path acts only on codes 7 and 4, so a stop request and the fatal-error
		// signal are still handled while every other code is dropped.
		int what = m.what;
		switch (what) {
			case 7:
				Norratia.fatalError("Exception caused norratia worker thread to shut down.");
				break;
			case 4:
				worker.stopRecording();
				break;
		}
	}
}
