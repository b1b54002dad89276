/*
 * A HandlerThread that runs a VideoWriter's muxer work through a VideoWriterHandler. Code 1
 * carries the output formats, 2 drains the encoders, 3 stops the codecs and 4 finishes the video.
 * start() must come before createHandler(), and createHandler() before any send. Messages sent
 * from one thread are handled in the order they were sent.
 */
package com.norratia.android;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

final class MuxerThread extends HandlerThread {
    private Handler handler;
    private VideoWriter writer;

    MuxerThread(VideoWriter writer) {
        super("Codec-to-muxer");
        this.writer = writer;
    }

    public final synchronized void createHandler() {
        handler = new VideoWriterHandler(getLooper(),writer);
    }

    final void sendFormats(MediaFormat videoFormat, MediaFormat audioFormat) {
        MediaFormat[] mediaFormats = new MediaFormat[2];
        mediaFormats[0] = videoFormat;
        mediaFormats[1] = audioFormat;
        // The audio slot may be null for a video-only recording; the handler passes both slots on
        // unchanged.
        handler.sendMessage(Message.obtain(handler, 1, mediaFormats));
    }
    private long lastLogNanos = 0;

    final void requestDrain() {
        // This runs on the caller's thread, not the muxer thread, so the affinity call applies to
        // whichever thread requests the drain.
        long now = System.nanoTime();
        // At most once every ten seconds
        if (now - lastLogNanos> 10000000000L) {
            NorratiaNative.setCurrentThreadAffinity(2);
            lastLogNanos = now;
        }
        handler.sendMessage(Message.obtain(handler, 2));
    }

    final void sendStopCodecs() {
        handler.sendMessage(Message.obtain(handler, 3));
    }

    final void sendFinish() {
        handler.sendMessage(Message.obtain(handler, 4));
    }
}
