package com.norratia.android;

import com.norratia.android.server.model.Dimensions;

/**
 * Captures the game's frames into a ring of offscreen buffers: each frame goes into the next
 * buffer, so the encoder can still read the previous frame while the game draws.
 */
final class BufferedGlRenderer extends FrameCaptureTarget {
    private final OffscreenSurface[] buffers;
    private int index;
    private OffscreenSurface current;

    /**
     * frames must be at least 1: with 0, the modulo in createFrameBuffer throws
     * ArithmeticException.
     */
    BufferedGlRenderer(int frames) {
        buffers = new OffscreenSurface[frames];
    }

    @Override
    protected OffscreenSurface createFrameBuffer() {
        // The index advances before the read, so after resize sets it to 0 the first frame goes to
        // buffer 1; with 3 buffers the order is 1, 2, 0, 1.
        index = (index + 1) % buffers.length;
        current = buffers[index];
        return current;
    }

    @Override
    protected void resize(Dimensions workingSize) {
        // Every slot gets a new surface. updateSize calls applyViewport first when only the size
        // changed, so the old surfaces are released before this runs.
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new OffscreenSurface();
            buffers[i].setup(workingSize, null, true);
        }
        index = 0;
        current = null;
    }

    @Override
    void prepare() {
        bindFrameBuffer();
    }

    @Override
    void reset() {
        // Only the index is reset; current keeps the last frame's surface.
        index = 0;
    }

    @Override
    protected void applyViewport() {
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] != null) {
                buffers[i].release();
                buffers[i] = null;
            }
        }
        current = null;
    }

    @Override
    OffscreenSurface getFrameBuffer() {
        return current;
    }
}
