package com.norratia.android.core;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL window surface on a codec's input surface, with its own GL context that shares objects
 * with the context current when it is made, so the game's textures can be drawn into the
 * encoder. Must be made on the thread that holds the game's context.
 */
public final class InputSurface {
  // EGL_RECORDABLE_ANDROID: the config must be usable for a codec input surface.
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
  private EGLContext context = EGL14.EGL_NO_CONTEXT;
  private EGLSurface surface = EGL14.EGL_NO_SURFACE;
  private Surface codecSurface;

  /**
   * Each step needs the one before it: the config decides the context and surface format, and the
   * surface wraps codecSurface. Any failed step throws.
   */
  public InputSurface(final Surface codecSurface) {
    this.codecSurface = codecSurface;

    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (display == EGL14.EGL_NO_DISPLAY) { throw new RuntimeException("unable to get EGL14 display"); }
    int[] version = new int[2];
    // eglInitialize writes the major version into version[0] and the minor version into
    // version[1].
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
      display = null;
      throw new RuntimeException("unable to initialize EGL14");
    }

    int[] configAttributes = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };
    // Only one matching config is asked for. configs[0] is used for both the context and the
    // surface, so the two match.
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, configs.length, numConfigs, 0)) {
      throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
    }

    // Shares GL objects with the caller's context, so its textures can be drawn here.
    int[] contextAttributes = {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL14.EGL_NONE
    };
    // The share context is whatever is current on this thread. With none current,
    // eglGetCurrentContext gives EGL_NO_CONTEXT and nothing is shared.
    context = EGL14.eglCreateContext(display, configs[0], EGL14.eglGetCurrentContext(), contextAttributes, 0);
    if (context == null || context == EGL14.EGL_NO_CONTEXT) {
      throw new RuntimeException("unable to create an EGL context");
    }

    int[] surfaceAttributes = {
        EGL14.EGL_NONE
    };
    // Frames drawn here reach the encoder through codecSurface on each swap.
    surface = EGL14.eglCreateWindowSurface(display, configs[0], codecSurface, surfaceAttributes, 0);
    if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
      throw new RuntimeException("unable to create the EGL window surface");
    }
  }

  /**
   * Makes this surface and its context current on the calling thread.
   */
  public final void makeCurrent() {
    // Throws once the surface or context is gone, for example after release.
    if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  /**
   * Leaves the calling thread with no current surface or context.
   */
  public final void releaseCurrent() {
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
  }

  /**
   * Hands the drawn frame to the encoder.
   */
  public final boolean swapBuffers() {
    return EGL14.eglSwapBuffers(display, surface);
  }

  /**
   * Presentation time of the next frame handed to the encoder, in nanoseconds.
   */
  public final void setPresentationTime(final long nanos) {
    // Applies to the frame submitted by the next swapBuffers, so it must be called before
    // swapping.
    EGLExt.eglPresentationTimeANDROID(display, surface, nanos);
  }

  /**
   * Destroys the surface and context and releases the codec's input surface.
   */
  public final void release() {
    if (display != null && display != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglDestroySurface(display, surface);
      EGL14.eglDestroyContext(display, context);
    }
    if (codecSurface != null) {
      codecSurface.release();
    }
    // Resetting the fields makes a second release do nothing.
    display = EGL14.EGL_NO_DISPLAY;
    context = EGL14.EGL_NO_CONTEXT;
    surface = EGL14.EGL_NO_SURFACE;
    codecSurface = null;
  }
}
