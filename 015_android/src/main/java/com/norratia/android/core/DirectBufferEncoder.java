package com.norratia.android.core;

import android.opengl.GLES20;

/**
 * Renders and copies each frame into the codec on the calling thread.
 */
final class DirectBufferEncoder extends BufferEncoder {
    DirectBufferEncoder(RecordingContext context) {
        super(context);
    }

    @Override
    public final boolean encodeFrame(FrameData data, long systemTime) {
        this.context.drawToFramebuffer(true, true, data, this.framebuffer);
        // Rendering must finish before the native code reads the texture.
        GLES20.glFinish();
        queueFrame(new AudioEvent(systemTime));
        return true;
    }
}
