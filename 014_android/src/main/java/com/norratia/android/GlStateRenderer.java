/*
 * Lets a subclass render into its own target without disturbing the GL state the surrounding code
 * had set. saveGlState records bindings, enable flags and the viewport, then forces a fixed state:
 * texture unit 0, blending, face culling and depth testing off, and depth function GL_LESS.
 * restoreGlState puts the recorded values back. When the EGL context or the target size changes,
 * updateSize runs the subclass's onSizeChanged and the frame renderer's setup inside such a
 * save/restore pair. bind() then binds the subclass's framebuffer, and drawFrame() hands that
 * framebuffer to the frame renderer.
 */
package com.norratia.android;

import static android.opengl.GLES20.*;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import com.norratia.android.core.GlStateSnapshot;
import com.norratia.android.server.model.Dimensions;

/**
 * Keeps track of a framebuffer and saves/restores the GL state around its own rendering.
 */
abstract class GlStateRenderer {
    GlShaderRenderer frameRenderer = new GlShaderRenderer();
    /**
     * The renderer's own surface. Each updateSize that reports a change resets its GL ids to 0 and
     * sets its draw size.
     */
    private OffscreenSurface framebuffer;
    /**
     * Set by each bind() from createFramebuffer() and read by drawFrame(). It is null until the
     * first bind().
     */
    private OffscreenSurface currentFramebuffer;
    private Dimensions size = new Dimensions(0, 0);
    /**
     * One-element out-parameter reused by querySurfaceSize for both EGL queries, so each result is
     * copied out before the next query overwrites it.
     */
    private static int[] scratch = new int[1];
    /**
     * Hash code of the EGL context seen by the last updateSize. It starts at 0.
     */
    private int contextHash;

    GlStateRenderer() {
        this.framebuffer = new OffscreenSurface();
    }

    /**
     * Reads the width and height of the draw surface of the EGL context that is current on the
     * calling thread.
     */
    static Dimensions querySurfaceSize() {
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl10.eglGetCurrentDisplay();
        EGLSurface surface = egl10.eglGetCurrentSurface(EGL10.EGL_DRAW);
        egl10.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, scratch);
        int width = scratch[0];
        egl10.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, scratch);
        int height = scratch[0];
        return new Dimensions(width, height);
    }

    protected abstract void onSizeChanged(Dimensions targetSize);
    protected abstract void onRelease();

    // Returns false when neither the GL context nor the size has changed.
    final boolean updateSize(Dimensions targetSize) {
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLContext ctx = egl10.eglGetCurrentContext();
        // Contexts are compared by hash code. The new hash is stored before the early return, so
        // the next call always compares against this call's context.
        boolean sameContext = ctx.hashCode() == this.contextHash;
        this.contextHash = ctx.hashCode();
        boolean sameSize = this.size.equals(targetSize);
        // The size is copied field by field into this renderer's own Dimensions, so later changes
        // to targetSize do not reach it.
        this.size.width = targetSize.width;
        this.size.height = targetSize.height;
        if (sameContext && sameSize) {
            return false;
        }

        // Zeroing the ids only drops the stored GL names; no GL delete call is made here.
        this.framebuffer.textureId = 0;
        this.framebuffer.framebufferId = 0;
        this.framebuffer.drawWidth = targetSize.width;
        this.framebuffer.drawHeight = targetSize.height;

        // onRelease runs only when the context is unchanged and just the size differs. After a
        // context change it is skipped and onSizeChanged runs directly.
        if (sameContext && !sameSize) {
            onRelease();
        }
        // Passing 0 skips the texture-parameter part of the snapshot. Restoring with forSurface
        // false matches this by leaving texture parameters alone.
        GlStateSnapshot snapshot = saveGlState(0);
        onSizeChanged(targetSize);
        this.frameRenderer.setup();
        restoreGlState(snapshot, false);
        return true;
    }

    abstract void onPrepare();

    /**
     * A nonzero extraCheckTexture is bound on unit 0 and given nearest filtering and clamp-to-edge
     * wrapping, with its old values kept in the snapshot. The framebuffer binding and viewport are
     * only recorded, never changed here.
     */
    static GlStateSnapshot saveGlState(int extraCheckTexture) {
        GlStateSnapshot snapshot = new GlStateSnapshot();

        int[] value = new int[1];

        glGetIntegerv(GL_ACTIVE_TEXTURE, value, 0);
        snapshot.activeTexture = value[0];
        // Unit 0 is made active before GL_TEXTURE_BINDING_2D is read, so the saved binding is unit
        // 0's, the same unit restoreGlState rebinds.
        glActiveTexture(GL_TEXTURE0);

        glGetIntegerv(GL_TEXTURE_BINDING_2D, value, 0);
        snapshot.textureBinding = value[0];

        glGetIntegerv(GL_CURRENT_PROGRAM, value, 0);
        snapshot.program = value[0];

        glGetIntegerv(GL_ELEMENT_ARRAY_BUFFER_BINDING, value, 0);
        snapshot.elementArrayBufferBinding = value[0];

        glGetIntegerv(GL_ARRAY_BUFFER_BINDING, value, 0);
        snapshot.arrayBufferBinding = value[0];

        snapshot.blendEnabled = glIsEnabled(GL_BLEND);
        if (snapshot.blendEnabled) {
            glDisable(GL_BLEND);
        }

        snapshot.cullFaceEnabled = glIsEnabled(GL_CULL_FACE);
        if (snapshot.cullFaceEnabled) {
            glDisable(GL_CULL_FACE);
        }

        snapshot.depthTestEnabled = glIsEnabled(GL_DEPTH_TEST);
        if (snapshot.depthTestEnabled) {
            glDisable(GL_DEPTH_TEST);
        }

        glGetIntegerv(GL_DEPTH_FUNC, value, 0);
        snapshot.depthFunc = value[0];
        if (snapshot.depthFunc != GL_LESS) {
            glDepthFunc(GL_LESS);
        }

        if (extraCheckTexture != 0) {
            // Unit 0's previous binding is already recorded above, so restoreGlState undoes this
            // rebinding.
            glBindTexture(GL_TEXTURE_2D, extraCheckTexture);

            glGetTexParameteriv(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, value, 0);
            snapshot.minFilter = value[0];
            if (snapshot.minFilter != GL_NEAREST) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            }

            glGetTexParameteriv(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, value, 0);
            snapshot.magFilter = value[0];
            if (snapshot.magFilter != GL_NEAREST) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            }

            glGetTexParameteriv(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, value, 0);
            snapshot.wrapS = value[0];
            if (snapshot.wrapS != GL_CLAMP_TO_EDGE) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            }

            glGetTexParameteriv(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, value, 0);
            snapshot.wrapT = value[0];
            if (snapshot.wrapT != GL_CLAMP_TO_EDGE) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            }
        }

        glGetIntegerv(GL_FRAMEBUFFER_BINDING, value, 0);
        snapshot.framebufferBinding = value[0];

        glGetIntegerv(GL_VIEWPORT, snapshot.viewport, 0);

        return snapshot;
    }

    /**
     * Each write-back uses the same test saveGlState used, so only state it changed is reset. For
     * example, blending is re-enabled only if it was on, and a blend that was off stays off.
     */
    static void restoreGlState(GlStateSnapshot snapshot, boolean forSurface) {
        glBindFramebuffer(GL_FRAMEBUFFER, snapshot.framebufferBinding);
        glViewport(snapshot.viewport[0], snapshot.viewport[1], snapshot.viewport[2], snapshot.viewport[3]);
        if (forSurface) {
            // The saved filter and wrap values go to whatever 2D texture is bound on unit 0 at
            // this point. That is why they are written before the original binding is restored
            // below.
            if (snapshot.wrapT != GL_CLAMP_TO_EDGE) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, snapshot.wrapT);
            }
            if (snapshot.wrapS != GL_CLAMP_TO_EDGE) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, snapshot.wrapS);
            }
            if (snapshot.magFilter != GL_NEAREST) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, snapshot.magFilter);
            }
            if (snapshot.minFilter != GL_NEAREST) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, snapshot.minFilter);
            }
        }
        if (snapshot.depthFunc != GL_LESS) {
            glDepthFunc(snapshot.depthFunc);
        }
        if (snapshot.depthTestEnabled) {
            glEnable(GL_DEPTH_TEST);
        }
        if (snapshot.cullFaceEnabled) {
            glEnable(GL_CULL_FACE);
        }
        if (snapshot.blendEnabled) {
            glEnable(GL_BLEND);
        }
        glUseProgram(snapshot.program);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, snapshot.elementArrayBufferBinding);
        glBindBuffer(GL_ARRAY_BUFFER, snapshot.arrayBufferBinding);
        glBindTexture(GL_TEXTURE_2D, snapshot.textureBinding);

        // The active unit is restored last so that glBindTexture above still targets unit 0, the
        // unit whose binding was saved.
        if (snapshot.activeTexture != GL_TEXTURE0) {
            glActiveTexture(snapshot.activeTexture);
        }
    }

    abstract OffscreenSurface getFramebuffer();

    protected abstract OffscreenSurface createFramebuffer();

    final void release() {
        this.onRelease();
        this.frameRenderer.release();
    }

    final void bind() {
        // createFramebuffer() is called again on every bind, and its result replaces
        // currentFramebuffer for the following drawFrame().
        this.currentFramebuffer = createFramebuffer();
        OffscreenSurface target = this.currentFramebuffer;
        // The bind happens under Norratia.class so it does not interleave with other GL work
        // that takes the same lock.
        synchronized (Norratia.class) {
            glBindFramebuffer(GL_FRAMEBUFFER, target.framebufferId);
        }
    }

    final void drawFrame() {
        // Passes the surface from the latest bind(), together with this renderer's own surface, to
        // the frame renderer's draw.
        this.frameRenderer.draw(true, false, this.currentFramebuffer, this.framebuffer);
    }
}
