package com.norratia.android.core;

import android.os.Looper;
import android.os.Message;

import com.norratia.android.Norratia;
import com.norratia.android.WorkerHandler;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the recording worker's jobs on its own thread, so recording state is only touched from
 * that thread. The message codes are the ones the worker's senders post: 1 start, 2 pause,
 * 3 resume, 4 stop, 5 share view, 6 watch view, 7 fatal error, 8 initialize, 9 save state (the
 * message carries the CountDownLatch the caller waits on), 10 restore state. Serves the 1.6.5
 * RecordingWorkerThread and the 1.6.0 Recorder, which have the same jobs.
 */
final class RecordingHandler extends WorkerHandler
{
	/**
	 * Either constructor sets only one of worker and recorder. Each case uses worker when it is
	 * non-null and recorder otherwise.
	 */
	private RecordingWorkerThread worker;
	private Recorder recorder;

	RecordingHandler(Looper looper, RecordingWorkerThread worker)
	{
		super(looper);
		this.worker = worker;
	}

	RecordingHandler(Looper looper, Recorder recorder)
	{
		super(looper);
		this.recorder = recorder;
	}

	@Override
	public final void processMessage(Message msg)
	{
		// Codes not listed here are ignored. Integer.MAX_VALUE never arrives, because
		// WorkerHandler quits the looper for it first.
		switch (msg.what)
		{
		case 1:
			if (worker != null)
				worker.startRecording(false);
			else
				recorder.startRecording(false);
			break;
		case 2:
			if (worker != null)
				worker.pauseRecording();
			else
				recorder.pauseRecording();
			break;
		case 3:
			if (worker != null)
				worker.resumeRecording();
			else
				recorder.resumeRecording();
			break;
		case 4:
			// Goes through the same helper as postProcessMessage, so a stop behaves alike whether
			// or not the SDK still runs.
			stop();
			break;
		case 5:
			if (worker != null)
				worker.showUI(0);
			else
				recorder.showUi(0);
			break;
		case 6:
			if (worker != null)
				worker.showUI(1);
			else
				recorder.showUi(1);
			break;
		case 7:
			Norratia.fatalError("Exception caused norratia worker thread to shut down.");
			break;
		case 8:
			// Initialization runs once on the worker side, so a repeated post is harmless.
			if (worker != null)
				worker.initializeNorratia();
			else
				recorder.initialize();
			break;
		case 9:
			// The sender waits on this latch, and saveRecordingState counts it down.
			if (worker != null)
				worker.saveRecordingState((CountDownLatch) msg.obj);
			else
				recorder.saveRecordingState((CountDownLatch) msg.obj);
			break;
		case 10:
			if (worker != null)
				worker.restoreRecordingState();
			else
				recorder.restoreRecordingState();
			break;
		}
	}

	/**
	 * Once the thread quits or Norratia is disabled, only a stop and a fatal error still run.
	 */
	@Override
	public final void postProcessMessage(Message msg)
	{
		// Every other code is dropped, save state included, so a sender waiting on its latch is
		// not released by this handler.
		switch (msg.what)
		{
		case 4:
			stop();
			break;
		case 7:
			Norratia.fatalError("Exception caused norratia worker thread to shut down.");
			break;
		}
	}

	private void stop()
	{
		if (worker != null)
			worker.stopRecording(false);
		else
			recorder.stopRecording(false);
	}
}
