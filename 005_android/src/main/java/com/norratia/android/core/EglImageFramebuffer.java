/*
 * A framebuffer whose color texture comes from the native EGL image calls instead of glTexImage2D.
 * After the base setup it clears the new buffer to a fixed color, waits for the GPU, and passes
 * the texture and size to the native stride computation. It then clears to black and restores the
 * saved GL state and clear color.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.device.DeviceSettings;
import com.norratia.android.server.model.Dimensions;

final class EglImageFramebuffer extends TextureFramebuffer {
    @Override
    final void initialize(Dimensions dims, int bufferType, int framebuffer, DepthBuffer depth)
        throws RecordingException {
        super.initialize(dims, bufferType, framebuffer, depth);
        Dimensions d = dims;
        EglImageFramebuffer fb = this;

        GlStateSnapshot old = GlHelper.saveState(0);
        final float[] oldColor = new float[4];
        // The clear color is saved here and restored explicitly at the end, because it is changed
        // twice below.
        GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, oldColor, 0);

        fb.bind();
        GLES20.glClearColor(1, 0.5f, 0.5f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // glFinish blocks until the clear has completed before the native call runs.
        GLES20.glFinish();
        NorratiaNative.computeGraphicBufferStride(fb.texture, d.width, d.height, DeviceSettings.getInstance()
                .needsPostBlit());

        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GlHelper.restoreState(old, false);
        GLES20.glClearColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3]);
    }

    /**
     * bufferType is ignored; the RGB-or-RGBA choice comes from the device settings.
     */
    @Override
    protected final int createTexture(int width, int height, int bufferType) {
        return NorratiaNative.newEGLImageTexture(width, height, DeviceSettings.getInstance()
                .useRgbEglImage());
    }

    /**
     * Must pair with createTexture, since the base class's release frees textures through this
     * hook.
     */
    @Override
    protected final void deleteTexture(int texture) {
        NorratiaNative.deleteEGLImageTexture(texture);
    }
}
