/*
 * Keeps a fixed ring of render targets that share one framebuffer and one depth buffer, and copies
 * the current target to the default framebuffer through QuadShader. checkState reports what
 * changed since the last call, setup rebuilds the GL resources for a size, advance moves to the
 * next target, and draw presents it.
 */
package com.norratia.android.core;

import android.opengl.GLES20;
import com.norratia.android.server.model.Dimensions;

final class TextureRing {
    private int bufferCount;
    private FramebufferTarget[] textures;
    FramebufferTarget current;
    private DepthBuffer frameBuffer;
    private QuadShader shader;
    private DefaultFramebuffer glState;
    private boolean needsSetup;
    private int lastStamp;
    private Dimensions size;
    private volatile int index;
    private int[] scratch = new int[1];
    private int framebufferId;

    TextureRing(int bufferCount) {
        this.shader = new QuadShader();
        this.glState = new DefaultFramebuffer();
        this.needsSetup = true;
        this.size = new Dimensions(0, 0);
        this.bufferCount = bufferCount;
        this.textures = new FramebufferTarget[this.bufferCount];
    }

    /**
     * Returns a bitmask: 1 if setup has not run, 2 if the backend texture count changed, 4 if the
     * size changed. A first call at a nonzero size gives 5 or 7. Stamp and size are stored on
     * every call, so each change is reported once.
     */
    final int checkState(Dimensions size) {
        int flags = 0;
        int stamp = GlStateHelper.getBackendTextureCount();
        if (this.needsSetup) {
            flags |= 1;
        }
        if (stamp != this.lastStamp) {
            flags |= 2;
        }
        if (!(this.size.equals(size))) {
            flags |= 4;
        }
        this.lastStamp = stamp;
        this.size.width = size.width;
        this.size.height = size.height;
        return flags;
    }

    final void setup(Dimensions size, int flags) {
        int i;
        this.glState.originX = 0;
        this.glState.originY = 0;
        this.glState.width = size.width;
        this.glState.height = size.height;
        // Old resources are freed only when the size changed and the texture count did not: flags
        // 4 release them, flags 6 do not.
        if ((flags & 4) != 0 && (flags & 2) == 0) {
            releaseResources();
        }
        GlStateSnapshot glState = GlStateHelper.saveGlState(0);
        GLES20.glGenFramebuffers(1, this.scratch, 0);
        this.framebufferId = this.scratch[0];
        this.frameBuffer = new DepthBuffer();
        SurfaceFormat srenderer = GlStateHelper.getBackendRenderer();
        frameBuffer.allocate(size, srenderer.depthBits, srenderer.stencilBits);
        // Targets are created on the first setup and reused after that, all sharing this
        // framebuffer id and depth buffer.
        for (i = 0; i < this.bufferCount; i++) {
            if (textures[i] == null) {
                textures[i] = new FramebufferTarget();
            }
            FramebufferTarget target = textures[i];
            target.setup(size, srenderer.internalFormat, this.framebufferId, this.frameBuffer);
        }
        this.shader.init();
        GlStateHelper.restoreGlState(glState, false);
        this.needsSetup = false;
    }

    private void releaseResources() {
        for (int i = 0; i < this.bufferCount; i++) {
            FramebufferTarget texture = this.textures[i];
            texture.release();
        }
        frameBuffer.release();
        if (this.framebufferId != 0) {
            this.scratch[0] = this.framebufferId;
            GLES20.glDeleteFramebuffers(1, this.scratch, 0);
            this.framebufferId = 0;
        }
    }

    final void destroy() {
        releaseResources();
        this.frameBuffer.release();
        this.shader.release();
    }

    /**
     * Steps through the ring; with 3 buffers the index goes 1, 2, 0. current stays null until
     * setup has created the targets.
     */
    final void advance() {
        this.index++;
        this.index %= bufferCount;
        this.current = textures[index];
        if (this.current != null) {
            this.current.makeCurrent();
        }
    }

    final void draw() {
        // Binds framebuffer 0 and draws current over the full-size area that setup recorded.
        NorratiaNative.setDefaultFramebuffer(0);
        shader.draw(true, false, this.current, this.glState);
    }
}
