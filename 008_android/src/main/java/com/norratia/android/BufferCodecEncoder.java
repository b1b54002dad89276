package com.norratia.android;

import android.opengl.GLES20;

import com.norratia.android.core.Timestamp;

/**
 * Encoder that copies each frame into the codec on the drawing thread.
 */
final class BufferCodecEncoder extends MediaCodecEncoder {

    BufferCodecEncoder(GlShaderRenderer renderer) {
        super(renderer);
    }

    @Override
    public final boolean encodeFrame(OffscreenSurface sourceSurface, long timeNanos) {

        // glFinish ensures the copy reads a fully drawn texture.
        renderer.draw(true, true, sourceSurface, offscreen);

        // Make sure drawing is complete before the frame is copied.
        GLES20.glFinish();

        // Copy the frame into a codec input buffer on this thread.
        this.queueFrame(new Timestamp(timeNanos));

        return true;
    }
}
