/*
 * A named HandlerThread whose MessageHandler runs VideoWriter work on this thread. Each request
 * posts a code: 1 drains encoders, 2 stops codecs, 3 finishes the video, 4 quits the looper.
 * createHandler must run after start, because getLooper returns null on an unstarted thread, and
 * before any request.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

final class MuxerThread extends HandlerThread {

	private VideoWriter writer;

	private Handler handler;

	private long lastLogTime = 0L;

	MuxerThread(VideoWriter writer) {
		super("Codec-to-muxer");
		this.writer = writer;
	}

	public synchronized void createHandler() {
		handler = new MessageHandler(getLooper(), writer);
	}

	final void requestWriteFrame() {
		long curTime = System.nanoTime();
		// at most once every ten seconds
		if (curTime - lastLogTime > 10000000000L) {
			Norratia.setThreadAffinity(2);
			lastLogTime = curTime;
		}
		handler.sendMessage(Message.obtain(handler, 1));
	}

	final void requestFlush() {
		handler.sendMessage(Message.obtain(handler, 2));
	}

	final void requestEnd() {
		handler.sendMessage(Message.obtain(handler, 3));
	}

	final void requestQuit() {
		handler.sendMessage(Message.obtain(handler, 4));
	}

}
