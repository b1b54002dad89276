/*
 * Keeps a ring of render targets: createTargets builds them all at one size, nextTarget steps
 * round the ring, and getCaptureTarget returns the last one handed out.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

/**
 * Captures into a ring of targets, so the encoder can still read one frame while the game draws
 * the next.
 */
final class MultiTargetGlState extends GlStateUtil {
    private final RenderTarget[] targets;
    private int index;
    private RenderTarget current;

    /**
     * count must be at least one, since nextTarget takes the index modulo it.
     */
    MultiTargetGlState(int count) {
        targets = new RenderTarget[count];
    }

    @Override
    protected final void createTargets(Dimensions size, int depthBits) {
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new RenderTarget();
            targets[i].setup(size, depthBits);
        }
        index = 0;
        current = null;
    }

    @Override
    protected final void releaseTargets() {
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                targets[i].release();
                targets[i] = null;
            }
        }
        current = null;
    }

    @Override
    protected final RenderTarget nextTarget() {
        // The index moves before use, so after createTargets three targets yield 1, 2, 0, 1.
        index = (index + 1) % targets.length;
        current = targets[index];
        return current;
    }

    @Override
    final RenderTarget getCaptureTarget() {
        // Null until the first nextTarget and after releaseTargets.
        return current;
    }
}
