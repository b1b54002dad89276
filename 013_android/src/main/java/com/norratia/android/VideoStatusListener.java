package com.norratia.android;

import android.os.Looper;
import android.os.Message;

/**
 * A listener for the status of a video; callbacks run on the main looper.
 *
 */
public class VideoStatusListener
{
    private ListenerHandler handler;

    /**
     * Binds the handler to the main looper, so notify calls from encoder threads reach the
     * protected callbacks on the main thread.
     */
    public VideoStatusListener() {
        this.handler = new ListenerHandler(Looper.getMainLooper(), this);
    }

    /**
     * Sends the video as the message object. Delivery is queued, so the callback runs later, not
     * inside this call.
     */
    final void notifyLocalVideoReady(Video video) {
        handler.sendMessage(Message.obtain(handler, LISTENER_LOCAL_VIDEO_READY, video));
    }

    final void notifyLocalVideoFailed(Video video) {
        handler.sendMessage(Message.obtain(handler, LISTENER_LOCAL_VIDEO_FAILED, video));
    }

    final void notifyVideoIdReady(Video video) {
        handler.sendMessage(Message.obtain(handler, LISTENER_VIDEO_ID_READY, video));
    }

    final void notifyUploaded(Video video) {
        handler.sendMessage(Message.obtain(handler, LISTENER_UPLOADED, video));
    }

    final void notifyUploadFailed(Video video) {
        handler.sendMessage(Message.obtain(handler, LISTENER_UPLOAD_FAILED, video));
    }

    /**
     * Override to run custom code when the local video file has been written.
     *
     * @param video The video whose local files are ready.
     */
    protected void localVideoReady(Video video) { }

    /**
     * Override to run custom code when writing the local video file failed.
     *
     * @param video The video whose local files could not be written.
     */
    protected void localVideoFailed(Video video) { }

    /**
     * Override to run custom code when the video's ID is ready.
     *
     * @param video The video whose ID is ready.
     */
    protected void videoIdReady(Video video) { }

    /**
     * Override to run custom code when a video was successfully uploaded.
     *
     * @param video The video that was uploaded.
     */
    protected void uploaded(Video video) { }

    /**
     * Override to run custom code when a video failed to upload.
     *
     * @param video The video that failed to upload.
     */
    protected void uploadfailed(Video video) { }

    /**
     * Message codes. Each must stay distinct for the handler to route to the right callback.
     */
    private static final int LISTENER_LOCAL_VIDEO_READY = 1;
    private static final int LISTENER_LOCAL_VIDEO_FAILED = 2;
    private static final int LISTENER_VIDEO_ID_READY = 3;
    private static final int LISTENER_UPLOADED = 4;
    private static final int LISTENER_UPLOAD_FAILED = 5;
}
