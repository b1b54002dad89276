package com.norratia.android.core;

/**
 * Directly encodes a SurfaceView or SurfaceTexture that is
 * written to under a GL context controlled by the main library.
 * <p/>
 * This should be the most efficient way to capture GL content.
 */
final class AsyncSurfaceCodecInput extends SurfaceCodecInput {
  private EncodeThread encodeThread;

  AsyncSurfaceCodecInput(final GlRenderer renderer, final Flag sync) {
    super(renderer, sync);
  }

  @Override
  final void start() {
    reset();

    encodeThread = new EncodeThread(this);
    synchronized (encodeThread) {
      encodeThread.start();
      encodeThread.awaitStart();
    }
  }

  @Override
  final void stop() {
    if (encodeThread == null || !encodeThread.isAlive()) { return; }

    synchronized (encodeThread) {
      encodeThread.quit();
      encodeThread.awaitFinish();
      encodeThread = null;
    }
  }

  @Override
  final boolean renderFrame(final RenderTarget copyTo, final long nanosTimestamp) {
    // Returns false rather than true when there is nothing to record, unlike the sync variants.
    final EncodeThread thread = encodeThread;
    if (copyTo == null || thread == null || !isReady()) { return false; }
    synchronized (thread) {
      if (!thread.isAlive()) { return false; }
      // Both tasks go to the same queue, so the render runs on the encode thread before its
      // timestamp is submitted.
      thread.enqueue(() -> renderer.render(false, false, copyTo, frame));
      thread.enqueue(new Timestamp(nanosTimestamp));
    }
    return true;
  }

  @Override
  public final void queueFrame(final Timestamp timestamp) {
    submitFrame(timestamp);
  }
}
