package com.norratia.android;

import com.norratia.android.server.model.Dimensions;

/**
 * Captures every frame into one offscreen buffer, which the encoder reads right after the frame
 * is drawn.
 */
final class DirectGlRenderer extends FrameCaptureTarget {
    private OffscreenSurface target;

    DirectGlRenderer() {
    }

    @Override
    protected OffscreenSurface createFrameBuffer() {
        // The same surface is returned every frame, and it is null until resize has run.
        return target;
    }

    @Override
    protected void resize(Dimensions workingSize) {
        target = new OffscreenSurface();
        target.setup(workingSize, null, true);
    }

    @Override
    void prepare() {
        bindFrameBuffer();
    }

    @Override
    void reset() {
    }

    @Override
    protected void applyViewport() {
        // The null check lets this run twice, or before any resize, without effect.
        if (target != null) {
            target.release();
            target = null;
        }
    }

    @Override
    OffscreenSurface getFrameBuffer() {
        return target;
    }
}
