package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

/**
 * Captures every frame into one target.
 */
final class BasicGlState extends GlStateUtil {
    private RenderTarget target;

    BasicGlState() {
    }

    @Override
    protected final void createTargets(Dimensions size, int depthBits) {
        // On a size change in the same context, releaseTargets has already deleted the old target.
        // After a context change, the old target is replaced without being released.
        target = new RenderTarget();
        target.setup(size, depthBits);
    }

    @Override
    protected final void releaseTargets() {
        if (target != null) {
            target.release();
            target = null;
        }
    }

    @Override
    protected final RenderTarget nextTarget() {
        // nextTarget and getCaptureTarget return the same target, so the frame drawn back is
        // always the one just captured.
        return target;
    }

    @Override
    final RenderTarget getCaptureTarget() {
        return target;
    }
}
