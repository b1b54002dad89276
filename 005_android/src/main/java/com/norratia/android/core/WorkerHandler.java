/*
 * Routes worker message codes to RecordingWorker on the worker's looper. processMessage maps each
 * code to one worker call, with the share UI as menu type 0 and the capture UI as 1.
 * postProcessMessage repeats only the stop and fatal-error actions. Unknown codes are ignored in
 * both.
 */
package com.norratia.android.core;

import android.os.Looper;
import android.os.Message;

import com.norratia.android.Norratia;

import java.util.concurrent.CountDownLatch;

final class WorkerHandler extends com.norratia.android.WorkerHandler {
	WorkerHandler(Looper dispatcherLooper, RecordingWorker worker){
		super(dispatcherLooper);
		owner = worker;
	}
	@Override
	public final void processMessage(Message msg) {
		switch (msg.what){
		case RecordingWorker.WHAT_START_VIDEO:
			owner.startRecording(false);
			break;
		case RecordingWorker.WHAT_STOP_VIDEO:
			owner.stopRecording(false);
			break;	
		case RecordingWorker.WHAT_PAUSE_VIDEO:
			owner.pauseRecording();
			break;
		case RecordingWorker.WHAT_RESUME_VIDEO:
			owner.resumeRecording();
			break;	
		case RecordingWorker.WHAT_SHOW_SHARE_UI:
			owner.showUi(0);
			break;	
		case RecordingWorker.WHAT_SHOW_CAPTURE_UI:
			owner.showUi(1);
			break;	
		case RecordingWorker.WHAT_FATAL_ERROR: 
			Norratia.fatalError("Exception caused norratia worker thread to shut down.");
			break;
		case RecordingWorker.WHAT_INITIALIZE:
			owner.initialize();
			break;
		case RecordingWorker.WHAT_PAUSE_FOR_BACKGROUND:
			// msg.obj must be the CountDownLatch given to postSaveState; any other object fails
			// this cast.
			owner.saveRecordingState((CountDownLatch)msg.obj);
			break;
		case RecordingWorker.WHAT_RESUME_FOR_FOREGROUND:
			owner.restoreRecordingState();
			break;
		}
	}
	@Override
	public final void postProcessMessage(Message msg) {
		switch (msg.what) {
		case RecordingWorker.WHAT_STOP_VIDEO:
			owner.stopRecording(false);
			break;
		case RecordingWorker.WHAT_FATAL_ERROR: 
			Norratia.fatalError("Exception caused norratia worker thread to shut down.");
			break;
		}
	}
	
	private RecordingWorker owner;
}
