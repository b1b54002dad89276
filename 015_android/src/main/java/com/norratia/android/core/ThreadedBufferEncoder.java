package com.norratia.android.core;

import android.opengl.GLES20;

/**
 * Renders on the caller's thread and hands the copy into the codec to a feed thread.
 */
final class ThreadedBufferEncoder extends BufferEncoder {
    private AudioFeedThread thread;

    ThreadedBufferEncoder(RecordingContext context) {
        super(context);
    }

    @Override
    final void start() {
        reset();
        this.thread = new AudioFeedThread(this);
        synchronized (this.thread) {
            this.thread.start();
            // Blocks until the thread runs so encodeFrame never queues to an unstarted thread.
            this.thread.waitUntilStarted();
        }
    }

    @Override
    final void stop() {
        if (this.thread != null && this.thread.isAlive()) {
            synchronized (this.thread) {
                this.thread.requestQuit();
                this.thread.awaitExit();
                this.thread = null;
            }
        }
    }

    @Override
    public final boolean encodeFrame(FrameData data, long systemTime) {
        if (this.thread != null && this.thread.isAlive()) {
            synchronized (this.thread) {
                // Drawing happens under the thread lock so the feed thread cannot copy a
                // half-drawn framebuffer.
                this.context.drawToFramebuffer(true, true, data, this.framebuffer);
                GLES20.glFinish();
                this.thread.queueEvent(new AudioEvent(systemTime));
            }
        }
        return true;
    }
}
