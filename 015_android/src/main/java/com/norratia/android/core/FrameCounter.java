package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

/**
 * A frame count that is tracked only while enabled is set.
 *
 * It also holds the ring of secondary render targets at the encoder size. The video encoder
 * thread draws each captured frame into the current slot on its derived context, reads the slot
 * back for the codec, then moves on to the next slot; count is the index of that frame.
 */
final class FrameCounter {
    boolean enabled;
    int count;

    private static final int SLOTS = 2;
    private long[] renderTargets;

    /**
     * Creates the secondary render targets for frames of the given size, or resizes the existing
     * ones, and binds the first slot for writing. Must run on the thread whose GL context draws
     * into them.
     */
    final void setDimensions(Dimensions size) throws RecordingException {
        if (renderTargets == null) {
            long[] targets = new long[SLOTS];
            for (int i = 0; i < SLOTS; i++) {
                targets[i] = NorratiaNative.createSecondaryRenderTarget(size.width, size.height, true, false, 0);
                if (targets[i] == 0) {
                    throw new RecordingException("Unable to create a secondary render target.");
                }
            }
            renderTargets = targets;
        } else {
            for (int i = 0; i < SLOTS; i++) {
                NorratiaNative.reinitializeSecondaryRenderTarget(size.width, size.height, true, false, 0, renderTargets[i]);
            }
        }
        count = 0;
        enabled = true;
        NorratiaNative.bindRenderTargetForWriting(renderTargets[0]);
    }

    /**
     * Returns the slot the last frame was drawn into, or -1 when the ring is not set up.
     */
    final int acquireFrame() {
        if (!enabled || renderTargets == null) {
            return -1;
        }
        return count % SLOTS;
    }

    /**
     * Counts the frame and binds the next slot for writing.
     */
    final void releaseFrame() {
        if (!enabled || renderTargets == null) {
            return;
        }
        count++;
        NorratiaNative.bindRenderTargetForWriting(renderTargets[count % SLOTS]);
    }
}
