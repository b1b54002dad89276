/*
 * A named HandlerThread that owns an EncoderHandler and posts codes 1, 2 and 3 to it, matching the
 * handler's cases. Call start() and then createHandler() before any send method, because
 * getLooper() needs the running thread and every sender uses the handler.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

final class EncoderThread extends HandlerThread {
    private Handler handler;
    private SurfaceVideoEncoder encoder;

    EncoderThread(SurfaceVideoEncoder encoder) {
        super("input-surface-to-codec");
        this.encoder = encoder;
    }

    public final synchronized void createHandler() {
        handler = new EncoderHandler(getLooper(), encoder);
    }

    // Posts a flush request to the encoder thread.
    final void requestFlush() {
        handler.sendMessage(Message.obtain(handler, 1));
    }

    final void sendPacket(EncodedPacket packet) {
        handler.sendMessage(Message.obtain(handler, 2, packet));
    }

    final void sendAudioTimestamp(long timestamp) {
        // Message.obj must be an object, so the long is wrapped in a one-element array that the
        // handler reads back at index 0.
        long[] lObj = new long[1];
        lObj[0] = timestamp;
        handler.sendMessage(Message.obtain(handler, 3, lObj));
    }

}
