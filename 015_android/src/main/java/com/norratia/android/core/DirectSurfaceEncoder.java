/*
 * Drives a surface-input codec from the caller's thread with no worker. Each frame waits for the
 * shared signal, renders into the codec's EGL surface and is submitted, and then the caller's EGL
 * binding is put back.
 */
package com.norratia.android.core;

final class DirectSurfaceEncoder extends EglCodecInput {
    DirectSurfaceEncoder(GlRenderer context, Flag signal) {
        super(context, signal);
    }

    @Override
    public final void start() {
        reset();
    }

    @Override
    public final void stop() {
    }

    @Override
    public final boolean encodeFrame(RenderTarget data, long systemTime) {
        if (data != null && isReady()) {
            saveRenderState();
            if (flushThread()) {
                this.context.render(true, false, data, this.frameData);
                submitFrame(new Timestamp(systemTime));
            }
            restoreRenderState();
        }
        return true;
    }

    @Override
    public final void queueFrame(Timestamp track) {
        // Submits whatever the surface already holds, without rendering, and leaves the codec
        // surface current afterwards.
        if (flushThread()) {
            submitFrame(track);
        }
    }
}
