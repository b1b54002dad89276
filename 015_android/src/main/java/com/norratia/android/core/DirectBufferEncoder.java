/*
 * Encodes each frame synchronously on the caller's thread: it renders the input into the encoder's
 * target, waits for GL to finish, then copies and queues the frame at once.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

final class DirectBufferEncoder extends BufferEncoder {
    DirectBufferEncoder(GlRenderer context) {
        super(context);
    }

    @Override
    public final boolean encodeFrame(RenderTarget data, long systemTime) {
        this.context.render(true, true, data, this.framebuffer);
        GLES20.glFinish();
        queueFrame(new Timestamp(systemTime));
        return true;
    }
}
