package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Handle long-running tasks in a separate thread that can be signaled from the
// required threads, but work in parallel otherwise.
final class MessageHandler extends Handler {
	private Looper looper;
	private VideoWriter writer;

	MessageHandler(Looper looper, VideoWriter writer) {
		super(looper);
		this.looper = looper;
		this.writer = writer;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Message codes match those sent by MuxerThread: 1 write, 2 flush, 3 end, 4 quit.
		switch (msg.what) {
		case 1: // write frame
			writer.drainEncoders();
			break;
		case 2: // flush frames
			writer.stopCodecs();
			break;
		case 3: // end recording
			writer.finishVideo();
			break;
		case 4: // quit
			// Quitting the looper ends the thread, and messages still queued are dropped.
			looper.quit();
			break;
		default:
			break;
		}
	}

}
