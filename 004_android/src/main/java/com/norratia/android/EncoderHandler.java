/*
 * Handles three kinds of messages on the looper it was built with. Code 1 asks the encoder to send
 * its formats to the muxer. Code 2 hands an EncodedPacket to SurfaceVideoEncoder.deliverPacket as
 * a packet that is not end of stream. Code 3 presents a frame at the timestamp carried in a
 * one-element long array.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class EncoderHandler extends Handler {
    private SurfaceVideoEncoder encoder;

    EncoderHandler(Looper looper, SurfaceVideoEncoder encoder) {
        super(looper);
        this.encoder = encoder;
    }

    private long lastLogNanos = 0;

    @Override
    public final void handleMessage(Message inputMessage) {
        switch (inputMessage.what) {
            case 1: // flush request
                encoder.sendFormatsToMuxer();
                break;
            case 2: // frame available
                long now = System.nanoTime();
                // At most once every ten seconds
                if (now - lastLogNanos > 10000000000L) {
                    // This runs on the handler's looper thread, so the native affinity call is
                    // made from that thread.
                    NorratiaNative.setCurrentThreadAffinity(1);
                    lastLogNanos = now;
                }

                // Surface encoding thread
                EncodedPacket packet = (EncodedPacket) inputMessage.obj;
                SurfaceVideoEncoder.deliverPacket(packet, false);
                break;
            case 3: // timestamp
                long[] lObj = (long[]) inputMessage.obj;
                encoder.presentFrame(lObj[0]);
                break;
        }
    }
}
