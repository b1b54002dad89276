/*
 * Copies each rendered frame into a MediaCodec input buffer in YUV 4:2:0 byte form. initialize
 * stores the codec and format, sets up the offscreen target and has native code measure the target
 * texture's buffer stride. Subclasses draw into target and then call queueFrame, which has native
 * code copy the texture into a dequeued input buffer and queues it with a time from the inherited
 * MediaClock. initialize must run before queueFrame, which reads codec and format.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.devicewhitelist.WhitelistManager;

import java.nio.ByteBuffer;
import com.norratia.android.server.model.Dimensions;

/**
 * Feeds rendered surface data to the video encoder by drawing an
 * intermediate texture, mapping the graphic buffer of the texture,
 * and reading pixels. This input is incapable of encoding SurfaceViews
 * and SurfaceTextures directly.
 */
abstract class CodecBufferInput extends MediaClock implements VideoInput {
  private MediaCodec codec;
  private MediaFormat format;
  private int width, height;

  GlRenderer renderer;
  protected EglRenderTarget target;

  CodecBufferInput(final GlRenderer renderer) {
    this.renderer = renderer;
    target = new EglRenderTarget();
  }

  @Override
  public final int[] getColorFormats() {
    return new int[] {
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
    };
  }

  @Override
  public final boolean initialize(final CodecPair config, final Dimensions unused) {
    codec = config.codec;
    format = config.format;
    width = config.size.width;
    height = config.size.height;

    // The target's framebuffer and texture, used below and in queueFrame, are set up at the
    // codec's frame size.
    target.setup(config.size, 0);

    // Fill the target with a known color before computing its graphic buffer stride,
    // then restore the previous state and clear color.
    final GlStateSnapshot savedState = GlHelper.saveState(0);
    final float[] clearColor = new float[4];
    // The caller's clear color is read here because glClearColor changes global GL state; it is
    // put back as the last step.
    GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, clearColor, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebuffer);
    GLES20.glClearColor(1.0f, 0.5f, 0.5f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    // glFinish makes the clear complete before native code reads the texture.
    GLES20.glFinish();
    NorratiaNative.computeGraphicBufferStride(target.texture, config.size.width, config.size.height,
        WhitelistManager.getDeviceInfo().supportsPortrait());
    // The texture is then cleared to opaque black so the probe color does not stay in it.
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GlHelper.restoreState(savedState, false);
    GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);

    return true;
  }

  @Override
  public final void release() {
    target.release();
  }

  @Override
  public final boolean isReady() {
    // Nothing is pending after construction, so this input always reports ready; awaitRender and
    // awaitCopy likewise do nothing.
    return true;
  }

  @Override
  void start() {
    reset();
  }

  @Override
  void stop() {}

  @Override
  public final void awaitRender() {
    // ignore
  }

  @Override
  public final void awaitCopy() {
    // ignore
  }

  @Override
  public final void queueFrame(final Timestamp timestamp) {
    int frameSize = 0;

    // Figure out how much data there is
    switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
        // A full Y plane plus quarter-size U and V data: 1280x720 gives 921600*3/2 = 1382400
        // bytes, and an odd pixel count such as 3x3 gives 27/2 + 1 = 14.
        frameSize = width * height * 3 / 2 + (width * height % 2);
        break;
      default:
        // Any other format leaves frameSize at 0, and the buffer below is still queued.
        Norratia.Logger.warn("Video codec input given unsupported color format.");
    }

    // Locking the codec makes dequeue, fill and queue one step against other code that locks the
    // same codec object.
    synchronized (codec) {
      ByteBuffer[] buffers = codec.getInputBuffers();

      // Waits up to 1000 microseconds; a negative index means no buffer is free and this frame is
      // dropped.
      final int index = codec.dequeueInputBuffer(1000);
      if (index >= 0) {
        final ByteBuffer buf = buffers[index];

        // Frames taller than wide select the swapped-orientation device limits, padding and
        // strides.
        final boolean requireSwap = width < height;
        NorratiaNative.copyTextureToBuffer(target.texture, buf, width, height,
            format.getInteger(MediaFormat.KEY_COLOR_FORMAT), WhitelistManager.getDeviceInfo().requiresKeyFrames(),
            WhitelistManager.getDeviceInfo().supportsPortrait(),
            WhitelistManager.getDeviceInfo().getMaxBitrate(requireSwap),
            WhitelistManager.getDeviceInfo().getMinBitrate(requireSwap),
            WhitelistManager.getDeviceInfo().getPaddedWidth(requireSwap, width),
            WhitelistManager.getDeviceInfo().getPaddedHeight(requireSwap, width),
            WhitelistManager.getDeviceInfo().getStrideX(requireSwap, width),
            WhitelistManager.getDeviceInfo().getStrideY(requireSwap, width));
        // accumulate returns nanoseconds, so dividing by 1000 gives the microseconds
        // queueInputBuffer expects; every queued buffer is flagged as a key frame.
        final long ptsUsec = accumulate(timestamp.value);
        codec.queueInputBuffer(index, 0, frameSize, ptsUsec / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
      }
    }
  }
}
