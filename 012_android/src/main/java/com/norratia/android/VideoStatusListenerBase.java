package com.norratia.android;

import android.os.Looper;
import android.os.Message;

import com.norratia.android.core.VideoRecording;

/**
 * Upload code on worker threads calls the send methods. The matching on* callbacks always run on
 * the main thread.
 */
public abstract class VideoStatusListenerBase {
    private VideoStatusHandler handler;

    public VideoStatusListenerBase() {
	// The handler is bound to the main looper, so a listener built on any thread still gets its
	// callbacks on the main thread.
	this.handler = new VideoStatusHandler(Looper.getMainLooper(), this);
    }

    /**
     * Each send method posts code 1 to 6. These codes must stay in line with the switch in
     * VideoStatusHandler.
     */
    public void sendLocalVideoReady(VideoRecording video) {
	this.handler.sendMessage(Message.obtain(this.handler, 1, video));
    }

    public void sendLocalVideoFailed(VideoRecording video) {
	this.handler.sendMessage(Message.obtain(this.handler, 2, video));
    }

    public void sendVideoIdReady(VideoRecording video) {
	this.handler.sendMessage(Message.obtain(this.handler, 3, video));
    }

    public void sendUploaded(VideoRecording video) {
	this.handler.sendMessage(Message.obtain(this.handler, 4, video));
    }

    public void sendUploadFailed(VideoRecording video) {
	this.handler.sendMessage(Message.obtain(this.handler, 5, video));
    }

    public void sendUploadStarted(VideoRecording video) {
	this.handler.sendMessage(Message.obtain(this.handler, 6, video));
    }

    protected abstract void onLocalVideoReady(VideoRecording video);

    protected abstract void onLocalVideoFailed(VideoRecording video);

    protected abstract void onVideoIdReady(VideoRecording video);

    protected abstract void onUploaded(VideoRecording video);

    protected abstract void onUploadFailed(VideoRecording video);

    protected abstract void onUploadStarted(VideoRecording video);
}
