package com.norratia.android.core;

/**
 * Directly encodes a SurfaceView or SurfaceTexture that is
 * written to under a GL context controlled by the main library.
 * <p/>
 * This should be the most efficient way to capture GL content.
 */
final class SyncSurfaceCodecInput extends SurfaceCodecInput {
  SyncSurfaceCodecInput(final GlRenderer renderer, final Flag sync) {
    super(renderer, sync);
  }

  @Override
  public final void start() {
    reset();
  }

  @Override
  public final void stop() {
    /* ignore */
  }

  @Override
  public final boolean renderFrame(final RenderTarget copyTo, final long nanosTimestamp) {
    // Returns true even when the frame is skipped.
    if (copyTo == null || !isReady()) { return true; }
    saveEglState();
    // A failed wait skips this frame but the EGL state is still restored below.
    if (waitForRender()) {
      renderer.render(true, false, copyTo, frame);
      submitFrame(new Timestamp(nanosTimestamp));
    }
    restoreEglState();
    return true;
  }

  @Override
  public final void queueFrame(Timestamp timestamp) {
    // Each queued frame needs its own render signal before the surface is swapped.
    if (waitForRender()) {
      submitFrame(timestamp);
    }
  }
}
