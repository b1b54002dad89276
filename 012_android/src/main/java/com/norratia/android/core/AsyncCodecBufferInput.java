package com.norratia.android.core;

import android.opengl.GLES20;

/**
 * Feeds rendered surface data to the video encoder by drawing an
 * intermediate texture, mapping the graphic buffer of the texture,
 * and reading pixels. This input is incapable of encoding SurfaceViews
 * and SurfaceTextures directly.
 */
final class AsyncCodecBufferInput extends CodecBufferInput {
  private EncodeThread encodeThread;

  AsyncCodecBufferInput(final GlRenderer renderer) {
    super(renderer);
  }

  @Override
  final void start() {
    reset();

    // A new thread is made on each start; awaitStart under its lock returns only once the thread
    // is running.
    encodeThread = new EncodeThread(this);
    synchronized (encodeThread) {
      encodeThread.start();
      encodeThread.awaitStart();
    }
  }

  @Override
  final void stop() {
    // Safe to call twice or before start: nothing happens when no live thread exists.
    if (encodeThread == null || !encodeThread.isAlive()) { return; }

    synchronized (encodeThread) {
      encodeThread.quit();
      encodeThread.awaitFinish();
      encodeThread = null;
    }
  }

  @Override
  public final boolean renderFrame(final RenderTarget copyTo, final long nanosTimestamp) {
    // Reports success even when no thread is running, so the frame is just dropped.
    final EncodeThread thread = encodeThread;
    if (thread == null || !thread.isAlive()) { return true; }
    synchronized (thread) {
      if (!thread.isAlive()) { return true; }
      // Drawing into the target and enqueuing its timestamp happen under one lock so stop cannot
      // clear the thread between the two.
      renderer.render(true, true, copyTo, target);
      GLES20.glFinish();
      thread.enqueue(new Timestamp(nanosTimestamp));
    }
    return true;
  }
}
