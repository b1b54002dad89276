package com.norratia.android.core;

import android.opengl.GLES20;

/**
 * Feeds rendered surface data to the video encoder by drawing an
 * intermediate texture, mapping the graphic buffer of the texture,
 * and reading pixels. This input is incapable of encoding SurfaceViews
 * and SurfaceTextures directly.
 */
final class SyncCodecBufferInput extends CodecBufferInput {

  SyncCodecBufferInput(final GlRenderer renderer) {
    super(renderer);
  }

  @Override
  public final boolean renderFrame(final RenderTarget copyTo, final long nanosTimestamp) {
    // Rendering, glFinish and the copy all happen on the calling thread before it returns.
    renderer.render(true, true, copyTo, target);
    GLES20.glFinish();
    queueFrame(new Timestamp(nanosTimestamp));
    return true;
  }
}
