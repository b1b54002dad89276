/*
 * A named HandlerThread that hands codec work to a CodecMessageHandler on its own looper; each
 * post method sends one message code. start must run before createHandler, because getLooper
 * returns null for an unstarted thread. createHandler must run before any post, because handler
 * stays null until then.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

final class CodecMuxerThread extends HandlerThread {
    private Handler handler;
    private Muxer muxer;

    CodecMuxerThread(Muxer xer) {
        super("Codec-to-muxer");
        this.muxer = xer;
    }

    public final synchronized void createHandler() {
        handler = new CodecMessageHandler(getLooper(), muxer);
    }

    private long lastLogTime = 0;

    final void queueFrame() {
        long now;
        // At most once every ten seconds by nanoTime, the calling thread's affinity is set again
        // before the drain message is posted.
        if ((now = System.nanoTime()) - lastLogTime > 10000000000L) {
            NorratiaNative.setCurrentThreadAffinity(2);
            lastLogTime = now;
        }
        handler.sendMessage(Message.obtain(handler, 1));
    }

    final void stopCodecs() {
        handler.sendMessage(Message.obtain(handler, 2));
    }

    final void drainEncoder() {
        handler.sendMessage(Message.obtain(handler, 3));
    }

    final void quitThread() {
        handler.sendMessage(Message.obtain(handler, 4));
    }
}
