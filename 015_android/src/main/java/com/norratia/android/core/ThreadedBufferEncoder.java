/*
 * Buffer encoder that renders on the caller's thread but hands the copy-and-queue step to a worker
 * EncodeThread. start creates the worker and waits until it has started; stop asks it to quit and
 * waits for it to finish.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

final class ThreadedBufferEncoder extends BufferEncoder {
    private EncodeThread thread;

    ThreadedBufferEncoder(GlRenderer context) {
        super(context);
    }

    @Override
    final void start() {
        reset();
        this.thread = new EncodeThread(this);
        synchronized (this.thread) {
            this.thread.start();
            this.thread.awaitStart();
        }
    }

    @Override
    final void stop() {
        if (this.thread != null && this.thread.isAlive()) {
            synchronized (this.thread) {
                this.thread.quit();
                this.thread.awaitFinish();
                this.thread = null;
            }
        }
    }

    @Override
    public final boolean encodeFrame(RenderTarget data, long systemTime) {
        final EncodeThread thread = this.thread;
        if (thread != null && thread.isAlive()) {
            synchronized (thread) {
                // Re-checked under the lock because stop can end the thread between the first
                // check and this one; the frame is then dropped, yet true is still returned.
                if (!thread.isAlive()) {
                    return true;
                }
                this.context.render(true, true, data, this.framebuffer);
                // glFinish makes the rendered frame complete before the worker is given its
                // timestamp.
                GLES20.glFinish();
                thread.enqueue(new Timestamp(systemTime));
            }
        }
        return true;
    }
}
