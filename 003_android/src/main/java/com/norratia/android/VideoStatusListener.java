/*
 * Gives subclasses the video status callbacks. The send methods can be called from any thread;
 * each one posts a message to a VideoStatusHandler bound to the main looper, so the handling
 * happens on the main thread.
 */
package com.norratia.android;

import android.os.Looper;
import android.os.Message;

import com.norratia.android.core.ClipRecord;

public abstract class VideoStatusListener {

    private VideoStatusHandler handler;

    public VideoStatusListener() {
        // The handler always uses the main looper, whichever thread constructs the listener.
        handler = new VideoStatusHandler(Looper.getMainLooper(), this);
    }

    public void sendLocalVideoReady(ClipRecord clipRecord) {
        // Message code 1 means ready and 2 means failed, and each message carries the ClipRecord
        // as its obj.
        handler.sendMessage(Message.obtain(handler, 1, clipRecord));
    }

    public void sendLocalVideoFailed(ClipRecord clipRecord) {
        handler.sendMessage(Message.obtain(handler, 2, clipRecord));
    }

    protected abstract void onLocalVideoReady(ClipRecord clipRecord);

    protected abstract void onLocalVideoFailed(ClipRecord clipRecord);

    protected abstract void onVideoUploaded(String videoId, String videoUrl);

    protected abstract void onVideoProcessed(String videoId, String videoUrl, boolean success);

    protected abstract void onUploadError(String message);

}
