package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

/**
 * Redirects the game's frames into a native primary render target with several texture slots,
 * one slot per frame, and draws each finished frame to the app's own framebuffer. The texture of
 * the last finished frame is published for the video encoder thread.
 */
final class FramebufferHelper {
    /**
     * The number of texture slots. It must be positive, or the modulo in copyFrame divides by
     * zero.
     */
    private final int count;
    private long primaryTarget;
    private long screenTarget;
    /** Quad drawer from the primary render target to the screen; 0 until created. */
    long quadDrawer;
    /** Texture of the last finished frame; -1 until a frame is finished. */
    int texture = -1;

    private int index;
    private int currentTexture = -1;
    private int appFramebuffer;
    private boolean needsSetup = true;
    private int contextId;
    private Dimensions size = new Dimensions(0, 0);

    FramebufferHelper(int count) {
        this.count = count;
    }

    /**
     * Returns a bit set of the reasons to (re)initialize: 1 when never set up, 2 when the GL
     * context changed, 4 when the size changed; 0 when the targets still fit. The context and
     * size are remembered, so a second call with the same input returns 0 once set up.
     */
    final int checkDimensions(Dimensions dimensions) {
        // needsSetup is cleared only by initialize, so every call before that keeps bit 1. The
        // fields start at context 0 and size 0x0, so the first call with a nonzero size on a
        // nonzero context id returns 1|2|4 = 7.
        int reason = 0;
        int context = GlHelper.getContextId();
        if (needsSetup) {
            reason |= 1;
        }
        if (context != contextId) {
            reason |= 2;
        }
        if (!size.equals(dimensions)) {
            reason |= 4;
        }
        // The input is remembered even if the caller then skips initialize, so the next call
        // compares against it.
        contextId = context;
        size.width = dimensions.width;
        size.height = dimensions.height;
        return reason;
    }

    /**
     * Creates the render targets for the given size, or resizes them. After a context change the
     * old handles belong to the lost context, so new ones are made without deleting them.
     */
    final void initialize(Dimensions dimensions, int reason, int appFramebuffer) throws RecordingException {
        this.appFramebuffer = appFramebuffer;
        SurfaceFormat format = GlHelper.getConfig();
        int width = dimensions.width;
        int height = dimensions.height;
        // A primaryTarget of 0 means the targets were never made or were released, so there is
        // nothing to reinitialize.
        if (primaryTarget == 0 || (reason & 2) != 0) {
            // reinitializePrimaryRenderTarget below gets the same arguments apart from the handle.
            primaryTarget = NorratiaNative.createPrimaryRenderTarget(width, height, format.depthBits,
                    format.internalFormat, 4, 4);
            screenTarget = NorratiaNative.createScreenRenderTarget(appFramebuffer, width, height);
            quadDrawer = NorratiaNative.createPrimaryToScreenQuadDrawer();
        } else {
            NorratiaNative.reinitializePrimaryRenderTarget(width, height, format.depthBits,
                    format.internalFormat, 4, 4, primaryTarget);
            NorratiaNative.reinitializeScreenRenderTarget(appFramebuffer, width, height, screenTarget);
            NorratiaNative.reinitializeQuadDrawer(quadDrawer);
        }
        // On failure needsSetup stays true, so the next checkDimensions still reports bit 1.
        if (primaryTarget == 0 || screenTarget == 0) {
            throw new RecordingException("Unable to create the render targets.");
        }
        // Drawing restarts at slot 0 after every setup or resize.
        index = 0;
        currentTexture = NorratiaNative.setRenderTargetTextureIndex(primaryTarget, index);
        // This follows every setRenderTargetTextureIndex call, here and in copyFrame.
        NorratiaNative.makeRenderTargetSpoofed(primaryTarget);
        needsSetup = false;
    }

    /**
     * Moves the game's drawing on to the next texture slot, so the frame drawn now does not
     * overwrite the one the encoder may still be reading.
     */
    final void copyFrame() throws RecordingException {
        if (primaryTarget == 0) {
            throw new RecordingException("Render targets are not initialized.");
        }
        // The slots are used in turn: with count 3 the index runs 0, 1, 2, 0, and so on.
        index = (index + 1) % count;
        currentTexture = NorratiaNative.setRenderTargetTextureIndex(primaryTarget, index);
        NorratiaNative.makeRenderTargetSpoofed(primaryTarget);
    }

    /**
     * Draws the frame to the app's framebuffer and publishes its texture.
     */
    final void finishFrame() {
        // Before initialize or after release this does nothing, while copyFrame throws.
        if (primaryTarget == 0) {
            return;
        }
        NorratiaNative.drawQuadRestoreState(quadDrawer, primaryTarget, screenTarget);
        // Set only after the quad is drawn, so it names the slot of a finished frame; copyFrame
        // then moves drawing to another slot.
        texture = currentTexture;
    }

    /**
     * The framebuffer the app renders to the screen with; frames are drawn back into it.
     */
    final void setAppFramebuffer(int appFramebuffer) {
        this.appFramebuffer = appFramebuffer;
        // With no screen target yet, the id is only stored; initialize later takes its own
        // appFramebuffer argument.
        if (screenTarget != 0) {
            NorratiaNative.reinitializeScreenRenderTarget(appFramebuffer, size.width, size.height, screenTarget);
        }
    }

    /**
     * Destroys the render targets. The quad drawer is left for the caller to destroy.
     */
    final void release() {
        if (primaryTarget != 0) {
            NorratiaNative.destroyRenderTarget(primaryTarget);
            primaryTarget = 0;
        }
        if (screenTarget != 0) {
            NorratiaNative.destroyRenderTarget(screenTarget);
            screenTarget = 0;
        }
        // With needsSetup set, the next checkDimensions returns bit 1, so the targets are made
        // again.
        texture = -1;
        currentTexture = -1;
        needsSetup = true;
    }
}
