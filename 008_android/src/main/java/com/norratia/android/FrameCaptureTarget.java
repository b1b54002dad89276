/*
 * Drives an offscreen capture target on the current EGL and GLES 2.0 context. Subclasses supply
 * the framebuffer, viewport and resize steps. This class detects context and size changes, wraps
 * GL work in a saved-and-restored state snapshot and hands drawing to a GlShaderRenderer.
 * drawFrame draws into the surface chosen by the last bindFrameBuffer, so that call must come
 * first, and end releases the renderer. The GL and EGL calls need a context current on the calling
 * thread.
 */
package com.norratia.android;

import android.opengl.GLES20;

import com.norratia.android.core.GlStateSnapshot;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import com.norratia.android.server.model.Dimensions;

abstract class FrameCaptureTarget {

    FrameCaptureTarget() {
        buffer = new OffscreenSurface();
    }

    protected abstract OffscreenSurface createFrameBuffer();
    protected abstract void resize(Dimensions workingSize);

    abstract void prepare();
    /**
     * Starts the capture over for a new recording.
     */
    abstract void reset();
    protected abstract void applyViewport();
    abstract OffscreenSurface getFrameBuffer();

    /**
     * Reads the current EGL draw surface's width and height through the shared one-element scratch
     * array, so a context must be current on the calling thread.
     */
    static Dimensions getSurfaceSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();

        EGLDisplay display = egl.eglGetCurrentDisplay();
        EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);

        egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, scratch);
        int width = scratch[0];

        egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, scratch);
        int height = scratch[0];

        return new Dimensions(width, height);
    }

    /**
     * Returns true after rebuilding size-dependent resources when the EGL context (judged by
     * hashCode) or the size changed since the last call, and false when nothing was done. The hash
     * and size are stored before the early return, so repeating the same call returns false.
     * Example: a first call with 1280x720 differs from the initial 0x0, proceeds and returns true.
     */
    final boolean updateSize(Dimensions newSize) {
        EGL10 egl = (EGL10) EGLContext.getEGL();

        boolean recreate = false;
        EGLContext context = egl.eglGetCurrentContext();

        if (context.hashCode() != contextHash) {
            recreate = true;
        }

        boolean sizeChanged = !size.equals(newSize);
        contextHash = context.hashCode();
        size.width = newSize.width;
        size.height = newSize.height;
        if (!recreate && !sizeChanged) {
            return false;
        }
        buffer.offsetX = 0;
        buffer.offsetX = 0;
        buffer.drawWidth = newSize.width;
        buffer.drawHeight = newSize.height;
        if (!recreate && sizeChanged) {
            applyViewport();
        }
        GlStateSnapshot savedState;
        // Texture id 0 forces global state without touching texture parameters, and restore passes
        // false to match. This way resize and renderer.setup run in a known state that is then put
        // back.
        savedState = saveGLState(0);
        resize(newSize);
        renderer.setup();
        restoreGLState(savedState, false);
        return true;
    }

    final void end() {
        applyViewport();
        renderer.release();
    }

    /**
     * createFrameBuffer is called on every bind, and its result is the target drawFrame uses.
     */
    final void bindFrameBuffer() {
        currentFrameBuffer = createFrameBuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFrameBuffer.framebufferId);
    }

    /**
     * Saves the GL state the capture code changes and forces a known state: unit 0 active, and
     * blending, culling and depth testing off with depth function GL_LESS. A non-zero textureId is
     * bound and set to nearest filtering and clamp-to-edge wrapping. Each forced value is written
     * only when the old one differs.
     */
    static GlStateSnapshot saveGLState(int textureId) {
        GlStateSnapshot state = new GlStateSnapshot();
        int[] scratch = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratch, 0);
        state.activeTexture = scratch[0];
        // Unit 0 is activated before reading the 2D binding, so the saved binding belongs to unit
        // 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, scratch, 0);
        state.textureBinding = scratch[0];

        // program

        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, scratch, 0);
        state.program = scratch[0];

        // buffers

        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, scratch, 0);
        state.elementArrayBufferBinding = scratch[0];
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, scratch, 0);
        state.arrayBufferBinding = scratch[0];

        // blend

        state.blendEnabled = GLES20.glIsEnabled(GLES20.GL_BLEND);
        if(state.blendEnabled) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        state.cullFaceEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
        if(state.cullFaceEnabled) {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        // depth test

        state.depthTestEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
        if(state.depthTestEnabled) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
        GLES20.glGetIntegerv(GLES20.GL_DEPTH_FUNC, scratch, 0);
        state.depthFunc = scratch[0];
        if(state.depthFunc != GLES20.GL_LESS) {
            GLES20.glDepthFunc(GLES20.GL_LESS);
        }

        // texture parameters

        if(textureId != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, scratch, 0);
            state.minFilter = scratch[0];
            if(state.minFilter != GLES20.GL_NEAREST) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            }

            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, scratch, 0);
            state.magFilter = scratch[0];
            if(state.magFilter != GLES20.GL_NEAREST) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            }

            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, scratch, 0);
            state.wrapS = scratch[0];
            if(state.wrapS != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            }

            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, scratch, 0);
            state.wrapT = scratch[0];
            if(state.wrapT != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }

        // FBO

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratch, 0);
        state.framebufferBinding = scratch[0];

        // viewport

        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, state.viewport, 0);

        return state;
    }

    /**
     * Undoes saveGLState roughly in reverse. Texture parameters are restored only on request, and
     * only where they differed from the forced values. They apply to whatever texture is bound to
     * GL_TEXTURE_2D at that moment, which is why they come before the saved binding is rebound.
     */
    static void restoreGLState(GlStateSnapshot state, boolean restoreTextureOptions) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, state.framebufferBinding);
        GLES20.glViewport(state.viewport[0], state.viewport[1], state.viewport[2], state.viewport[3]);

        if(restoreTextureOptions) {
            if(state.wrapT != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, state.wrapT);
            }

            if(state.wrapS != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, state.wrapS);
            }

            if(state.magFilter != GLES20.GL_NEAREST) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, state.magFilter);
            }

            if(state.minFilter != GLES20.GL_NEAREST) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, state.minFilter);
            }
        }

        if(state.depthFunc != 513) {
            GLES20.glDepthFunc(state.depthFunc);
        }

        if(state.depthTestEnabled) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        if(state.cullFaceEnabled) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        if(state.blendEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
        }

        // Program, buffers and the 2D texture are rebound while unit 0 is still active, so the
        // texture lands on unit 0; the saved active unit is restored last.
        GLES20.glUseProgram(state.program);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, state.elementArrayBufferBinding);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, state.arrayBufferBinding);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.textureBinding);

        if(state.activeTexture != GLES20.GL_TEXTURE0) {
            GLES20.glActiveTexture(state.activeTexture);
        }
    }

    /**
     * Draws the internal buffer, as the texture source, into the surface from the last
     * bindFrameBuffer.
     */
    final void drawFrame() {
        boolean swap = true;
        boolean deleteOnly = false;
        OffscreenSurface targetSurface = currentFrameBuffer;
        OffscreenSurface textureSurface = buffer;
        renderer.draw(swap, deleteOnly, targetSurface, textureSurface);
    }

    /**
     * Shared by getSurfaceSize across all instances; saveGLState uses its own array.
     */
    private static int[] scratch = new int[1];

    /**
     * Hash of the EGL context seen by the last updateSize, 0 before the first call.
     */
    private int contextHash;
    private Dimensions size =  new Dimensions(0, 0);

    GlShaderRenderer renderer = new GlShaderRenderer();
    private OffscreenSurface buffer;

    private OffscreenSurface currentFrameBuffer;
}
