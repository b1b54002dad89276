/*
 * Turns queued messages back into listener callbacks on the looper's thread. The code in msg.what
 * picks the callback, and msg.obj is cast to VideoRecording for codes 1 to 6 or to Video for codes
 * 7 to 11. Any other code is dropped without a call.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norratia.android.core.VideoRecording;

/**
 * Delivers upload status events to the listener on the looper's thread. The numbers in msg.what
 * match the send methods in VideoStatusListenerBase.
 */
final class VideoStatusHandler extends Handler {
    /**
     * Set once in the constructor; every message this handler receives is sent to this listener.
     */
    private VideoStatusListenerBase listener;

    VideoStatusHandler(Looper looper, VideoStatusListenerBase listener) {
	super(looper);
	this.listener = listener;
    }

    @Override
    public final void handleMessage(Message msg) {
	try
	{
	    switch (msg.what) {
	    case 1:
		listener.onLocalVideoReady((VideoRecording) msg.obj);
		break;
	    case 2:
		listener.onLocalVideoFailed((VideoRecording) msg.obj);
		break;
	    case 3:
		listener.onVideoIdReady((VideoRecording) msg.obj);
		break;
	    case 4:
		listener.onUploaded((VideoRecording) msg.obj);
		break;
	    case 5:
		listener.onUploadFailed((VideoRecording) msg.obj);
		break;
	    case 6:
		listener.onUploadStarted((VideoRecording) msg.obj);
		break;
	    case 7:
		listener.localVideoReady((Video) msg.obj);
		break;
	    case 8:
		listener.localVideoFailed((Video) msg.obj);
		break;
	    case 9:
		listener.videoIdReady((Video) msg.obj);
		break;
	    case 10:
		listener.uploaded((Video) msg.obj);
		break;
	    case 11:
		listener.uploadfailed((Video) msg.obj);
		break;
	    default:
		return;
	    }
	}
	catch (Throwable t)
	{
	    // Only the code is logged, not the throwable, and nothing is rethrown, so one failing
	    // callback does not stop the message loop.
	    Norratia.Logger.error("Something unexpected happened while executing a video status listener method, with what = " + msg.what + "!");
	}
    }
}
