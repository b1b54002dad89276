/*
 * Keeps two EGL image framebuffers that take turns while sharing one framebuffer object, and
 * rebuilds them when the current GL context changes. ensureBuffers must run before advance or
 * getCurrentBuffer. After it, getCurrentBuffer gives the buffer to draw into, and advance records
 * that buffer's texture as the active one before switching to the other.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.device.DeviceSettings;
import com.norratia.android.server.model.Dimensions;

public final class FramebufferPool {
    private int currentIndex = 0;
    private EglImageFramebuffer[] buffers;
    private int framebuffer;
    /**
     * Id of the context the buffers and framebuffer belong to; a mismatch means the old names are
     * stale.
     */
    int contextId = 0;
    private int[] scratchIds = new int[1];

    private int activeTexture = -1;

    final void ensureBuffers(Dimensions dims) throws RecordingException {
        int currentId = GlHelper.getContextId();
        if (contextId != currentId) {
            contextId = currentId;
            if (buffers != null) {
                for (int i = 0; i < buffers.length; i++) {
                    buffers[i].release();
                    buffers[i] = null;
                }
                buffers = null;
            }
            if (framebuffer != 0) {
                scratchIds[0] = framebuffer;
                GLES20.glDeleteFramebuffers(1, scratchIds, 0);
                framebuffer = 0;
            }
            GLES20.glGenFramebuffers(1, scratchIds, 0);
            framebuffer = scratchIds[0];
        }

        // Buffers are created only when absent, so a later call with different dims keeps the
        // existing sizes.
        if (buffers == null) {
            DeviceSettings.getInstance();
            buffers = new EglImageFramebuffer[2];
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = new EglImageFramebuffer();
                buffers[i].setup(dims, GLES20.GL_RGBA, framebuffer, null);
            }
        }
        // No texture is active until the first advance after each ensureBuffers.
        activeTexture = -1;
    }

    /**
     * With two buffers the index alternates 0, 1, 0 and so on; from index 0, the active texture
     * becomes buffer 0's and drawing moves to buffer 1.
     */
    final void advance() {
        activeTexture = buffers[currentIndex].textureId;
        currentIndex++;
        currentIndex %= buffers.length;
    }

    final int getActiveTexture() {
        return activeTexture;
    }

    final FramebufferTarget getCurrentBuffer() {
        return this.buffers[currentIndex];
    }
}
