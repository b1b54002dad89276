package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.server.model.Dimensions;

/**
 * Captures the game's frames: before the game draws, its default framebuffer is redirected into
 * an offscreen capture target; after it draws, the captured frame is drawn back into the app's
 * own framebuffer with the quad blitter. The last captured target is what the encoder reads.
 * Everything here runs on the game's GL thread.
 */
abstract class GlStateUtil {
    GlRenderer renderer = new GlRenderer();

    /** Stands for the app's own framebuffer at the surface size; frames are drawn back into it. */
    protected final RenderTarget screen = new RenderTarget();

    /**
     * These start at 0 and 0x0, so the first update with a nonzero size builds the targets.
     */
    private int contextHash;
    private final Dimensions size = new Dimensions(0, 0);

    /** Creates the capture targets at the given size on the current context. */
    protected abstract void createTargets(Dimensions size, int depthBits);

    /** Deletes the capture targets. */
    protected abstract void releaseTargets();

    /** The target the game's next frame is drawn into. */
    protected abstract RenderTarget nextTarget();

    /** The target holding the last captured frame, or null before the first capture. */
    abstract RenderTarget getCaptureTarget();

    /**
     * Builds the blitter program on the current context, as a recording starts.
     */
    void reset() {
        renderer.createProgram();
    }

    /**
     * Redirects the game's next frame into a capture target; call before the game draws.
     */
    void prepareCapture() {
        RenderTarget target = nextTarget();
        // Null while no targets are built; the game then draws to its own framebuffer and nothing
        // is captured.
        if (target == null) {
            return;
        }
        // The native default is set before binding, so both point at the capture target for this
        // frame; finishCapture sets the native default back to screen.framebuffer.
        NorratiaNative.setDefaultFramebuffer(target.framebuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebuffer);
    }

    /**
     * Draws the captured frame into the app's framebuffer; call after the game draws.
     */
    void finishCapture() {
        // The default is put back even when there is no capture target, so the game's next frame
        // is never left redirected.
        NorratiaNative.setDefaultFramebuffer(screen.framebuffer);
        RenderTarget target = getCaptureTarget();
        if (target != null) {
            renderer.render(true, false, target, screen);
        }
    }

    /**
     * Records the surface size, the GL context and the app's framebuffer. When the context or
     * the size changed the capture targets are built again and true is returned, since a
     * recording cannot go on at another size. After a context change the old GL objects belong to
     * the lost context, so they are not deleted.
     */
    boolean update(Dimensions surfaceSize, int framebuffer) {
        int context = GlHelper.getContextId();
        boolean sameContext = context == contextHash;
        // Both comparisons must be made before the stored values are overwritten below.
        boolean sameSize = size.equals(surfaceSize);
        contextHash = context;
        size.width = surfaceSize.width;
        size.height = surfaceSize.height;
        // The screen fields are updated on every call, including the early return, because the
        // app's framebuffer can change while the size stays the same.
        screen.framebuffer = framebuffer;
        screen.width = surfaceSize.width;
        screen.height = surfaceSize.height;
        if (sameContext && sameSize) {
            return false;
        }
        // Only in the same context are the old targets deleted; after a context change they belong
        // to the lost context.
        if (sameContext) {
            releaseTargets();
        }
        // Building the targets changes GL bindings, so the game's state is put back afterwards.
        GlStateSnapshot state = GlHelper.saveState(0);
        // The targets get the depth bits of the current surface's config, so the game draws into
        // them as it would to the screen.
        createTargets(surfaceSize, GlHelper.getConfig().depthBits);
        renderer.createProgram();
        GlHelper.restoreState(state, false);
        return true;
    }

    /**
     * Deletes the capture targets and the blitter program.
     */
    void deleteFramebuffers() {
        releaseTargets();
        renderer.release();
    }
}
