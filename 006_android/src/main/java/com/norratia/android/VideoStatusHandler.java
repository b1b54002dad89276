/*
 * Runs on the given looper and turns message codes 1 to 5 into calls on the listener, passing the
 * Video found in msg.obj. Any other code is ignored.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class VideoStatusHandler extends Handler {
	private VideoStatusListener target;

	VideoStatusHandler(Looper looper, VideoStatusListener target) {
		super(looper);
		this.target = target;
	}

	@Override
	public final void handleMessage(Message msg) {
		Video video;
		// Each handled code casts msg.obj to Video, so a sender that puts any other non-null type
		// there causes a ClassCastException here.
		switch (msg.what) {
		case 1:
			video = (Video) msg.obj;
			target.localVideoReady(video);
			break;
		case 2:
			video = (Video) msg.obj;
			target.localVideoFailed(video);
			break;
		case 3:
			video = (Video)msg.obj;
			target.videoIdReady(video);
			break;
		case 4:
			video = (Video)msg.obj;
			target.uploaded(video);
			break;
		case 5:
			video = (Video)msg.obj;
			target.uploadfailed(video);
			break;
		default:
			break;
		}
	}
}
