/*
 * Delivers clip status messages on the given looper to one listener: what 1 reports a ready local
 * video, 2 a failed one, other values are ignored.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norratia.android.core.ClipRecord;

/**
 * Handles video status events while in another thread.
 */
final class VideoStatusHandler extends Handler {
	private VideoStatusListener listener;
	
	VideoStatusHandler(Looper looper, VideoStatusListener listener) {
		super(looper);
		
		this.listener = listener;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		// The cast is outside the try, so an obj that is not a ClipRecord throws past the catch
		// below.
		ClipRecord clip = (ClipRecord) msg.obj;
		
		try {
			switch (msg.what) {
			case 1:
				listener.onLocalVideoReady(clip);
				break;
			case 2:
				listener.onLocalVideoFailed(clip);
				break;
			}
		} catch (Throwable e) {
			// Listener exceptions are logged here and not rethrown, so they never leave
			// handleMessage.
			Norratia.log.error("Something unexpected happened while executing a video status listener method, with what = " + msg.what + "!");
			e.printStackTrace();
		}
	}
}
