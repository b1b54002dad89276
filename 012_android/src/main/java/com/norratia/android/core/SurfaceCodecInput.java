/*
 * Feeds the encoder through its input surface: frames are drawn with GL onto a codec-created
 * surface, stamped with a time from MediaClock and swapped to the codec. Callers coordinate with a
 * render thread through the shared Flag, waiting on it before making the encoder surface current
 * or releasing it. Because those steps change the current EGL binding, the current display,
 * surfaces and context are recorded and later made current again.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

/**
 * Directly encodes a SurfaceView or SurfaceTexture that is
 * written to under a GL context controlled by the main library.
 * <p/>
 * This should be the most efficient way to capture GL content.
 */
abstract class SurfaceCodecInput extends MediaClock implements VideoInput {
  private Flag sync;
  private EGLDisplay display;
  private EGLSurface drawSurface, readSurface;
  private EGLContext context;

  private MediaCodec codec;
  private InputSurface inputSurface;  // endpoint for encoder

  protected GlRenderer renderer;
  protected RenderTarget frame;

  SurfaceCodecInput(final GlRenderer renderer, final Flag frameSync) {
    this.renderer = renderer;
    sync = frameSync;
  }

  @Override
  public final int[] getColorFormats() {
    return new int[] {
      MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };
  }

  @Override
  public final boolean initialize(final CodecPair config, final Dimensions unused) {
    codec = config.codec;

    Norratia.Logger.info("Initializing codec input.  Saving render state.");
    // Recorded first so restoreEglState below can rebind the caller's context after the encoder
    // surface is created.
    saveEglState();
    Norratia.Logger.info("...done saving render state.");

    if (inputSurface != null) { Norratia.Logger.warn("Input surface already exists, initialized twice?"); }

    try {
      Norratia.Logger.info("Creating video codec input surface.");
      inputSurface = new InputSurface(codec.createInputSurface());
      Norratia.Logger.info("...done creating video codec input surface.");
    } catch (Exception e) {
      Norratia.Logger.error("Codec-input initialization exception: " + e);
      // On failure the surface state is released and initialize returns false, so isReady reports
      // false.
      release();
      return false;
    }

    Norratia.Logger.info("Restoring render state.");
    restoreEglState();
    Norratia.Logger.info("...done restring render state.");

    // frame describes the whole output at the codec's size, with no crop, for the subclasses'
    // render calls.
    frame = new RenderTarget();
    frame.width = config.size.width;
    frame.height = config.size.height;
    frame.cropX = frame.cropY = 0;

    return true;
  }

  @Override
  public final void release() {
    if (inputSurface != null) {
      inputSurface.release();
      inputSurface = null;
    }
  }

  protected final void saveEglState() {
    display = EGL14.eglGetCurrentDisplay();

    drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
    readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
    context = EGL14.eglGetCurrentContext();
  }

  protected final void restoreEglState() {
    // No display was current when state was saved, so nothing is rebound.
    if (display == EGL14.EGL_NO_DISPLAY) { return; }
    if (!EGL14.eglMakeCurrent(display, drawSurface, readSurface, context)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  protected final boolean waitForRender() {
    try {
      synchronized (sync) {
        // Waits until another thread notifies on sync, then makes the encoder surface current; any
        // exception, including interruption, yields false.
        sync.enabled = true;
        sync.wait();
        inputSurface.makeCurrent();
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Same wait as waitForRender, but afterwards releases the encoder surface from the current
   * thread.
   */
  private boolean waitForCopy() {
    try {
      synchronized (sync) {
        sync.enabled = true;
        sync.wait();
        inputSurface.releaseCurrent();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  protected final void submitFrame(final Timestamp timestamp) {
    // accumulate's nanosecond value is passed to the surface unchanged; holding the codec lock
    // keeps the time and the swap together.
    final long ptsUsec = accumulate(timestamp.value);

    synchronized (codec) {
      inputSurface.setPresentationTime(ptsUsec);
      inputSurface.swapBuffers();
    }
  }

  @Override
  public final boolean isReady() {
    // True from a successful initialize until release.
    return inputSurface != null;
  }

  @Override
  public final void awaitRender() {
    waitForRender();
  }

  @Override
  public final void awaitCopy() {
    waitForCopy();
  }
}
