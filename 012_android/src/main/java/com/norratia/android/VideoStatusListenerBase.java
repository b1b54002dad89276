package com.norratia.android;

import android.os.Looper;
import android.os.Message;

import com.norratia.android.core.ClipRecord;
import com.norratia.android.core.VideoRecord;
import com.norratia.android.core.VideoRecording;

/**
 * Upload code on worker threads calls the send methods. The matching on* callbacks always run on
 * the main thread. Every callback is empty here, so a listener overrides only those it needs.
 */
public abstract class VideoStatusListenerBase {
    /**
     * This single handler receives every message this listener sends.
     */
    private VideoStatusHandler handler;

    public VideoStatusListenerBase() {
	// The handler is bound to the main looper, so a listener built on any thread still gets its
	// callbacks on the main thread.
	this.handler = new VideoStatusHandler(Looper.getMainLooper(), this);
    }

    /**
     * Each send method posts code 1 to 6 (the 0.9.x ones below, 7 to 11). These codes must stay
     * in line with the switch in VideoStatusHandler.
     */
    public void sendLocalVideoReady(VideoRecording video) {
	// Message.obtain takes a pooled Message: the code goes in what and the video in obj.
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

    /**
     * VideoStatusHandler calls this on the main thread for code 1; each hook below follows the
     * order of the send methods, 1 to 6.
     */
    protected void onLocalVideoReady(VideoRecording video) {
    }

    protected void onLocalVideoFailed(VideoRecording video) {
    }

    protected void onVideoIdReady(VideoRecording video) {
    }

    protected void onUploaded(VideoRecording video) {
    }

    protected void onUploadFailed(VideoRecording video) {
    }

    protected void onUploadStarted(VideoRecording video) {
    }

    /**
     * The 0.9.x recorder and uploader (Video, Uploader) report through these. Each posts code 7
     * to 11, and the handler calls the matching hook below on the main thread.
     */
    public void onProcessingFinished(Video video) {
	this.handler.sendMessage(Message.obtain(this.handler, 7, video));
    }

    public void onProcessingFailed(Video video) {
	this.handler.sendMessage(Message.obtain(this.handler, 8, video));
    }

    public void onVideoInfoReceived(Video video) {
	this.handler.sendMessage(Message.obtain(this.handler, 9, video));
    }

    public void onUploadCompleted(Video video) {
	this.handler.sendMessage(Message.obtain(this.handler, 10, video));
    }

    /**
     * This overloads the hook onUploadFailed(VideoRecording) by parameter type, but it posts code
     * 11 and is not a hook.
     */
    public void onUploadFailed(Video video) {
	this.handler.sendMessage(Message.obtain(this.handler, 11, video));
    }

    /**
     * Hooks for the 0.9.x events; a listener overrides those it needs.
     */
    protected void localVideoReady(Video video) {
    }

    /**
     * This hook runs on the main thread; the public overload for VideoRecord below runs on the
     * recorder's thread.
     */
    protected void localVideoFailed(Video video) {
    }

    protected void videoIdReady(Video video) {
    }

    protected void uploaded(Video video) {
    }

    protected void uploadfailed(Video video) {
    }

    /**
     * The 1.4.x recorder (core.VideoRecorder) reports its clip here, on its own thread; a listener
     * overrides these to act on it.
     */
    public void localVideoReady(VideoRecord record) {
    }

    /**
     * No message is posted here, so an override runs on the caller's thread and must not touch
     * views directly.
     */
    public void localVideoFailed(VideoRecord record) {
    }

    /**
     * Hooks for the 1.3.x clip and upload events; a listener overrides those it needs.
     */
    protected void onLocalVideoReady(ClipRecord record) {
    }

    protected void onLocalVideoFailed(ClipRecord record) {
    }

    protected void onVideoUploaded(String localId, String serverId) {
    }

    protected void onVideoProcessed(String localId, String serverId, boolean success) {
    }

    protected void onUploadError(String localId) {
    }
}
