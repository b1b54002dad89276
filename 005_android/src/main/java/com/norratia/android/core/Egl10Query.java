/*
 * Reads the current EGL draw surface's size and the depth, color and stencil settings of its
 * config through the older EGL10 API, and gives an id for the current context.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.server.model.Dimensions;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class Egl10Query implements EglQuery {
	/**
	 * A one-element out-parameter shared by every call and reused for each query.
	 */
	private static int[] scratch = new int[1];

	@Override
	public final Dimensions querySize() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetCurrentDisplay();
		EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, scratch);
		int width = scratch[0];
		egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, scratch);
		int height = scratch[0];

		return new Dimensions(width, height);
	}

	@Override
	public final SurfaceFormat queryConfig() {
		EGL10 egl = (EGL10) EGLContext.getEGL();

		EGLDisplay display = egl.eglGetCurrentDisplay();

		// Get current config.
		egl.eglQuerySurface(display, egl.eglGetCurrentSurface(EGL10.EGL_DRAW),
				EGL10.EGL_CONFIG_ID, scratch);
		int eglConfigId = scratch[0];

		// Get count first.
		egl.eglGetConfigs(display, null, 0, scratch);
		// The first call with a null array only reports the count; the second fills an array of
		// that size.
		EGLConfig[] eglConfigs = new EGLConfig[scratch[0]];
		egl.eglGetConfigs(display, eglConfigs, eglConfigs.length, scratch);

		for (int i = 0, count = scratch[0]; i < count; i++) {
			EGLConfig config = eglConfigs[i];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID,
					scratch);
			// The surface's config is found by comparing config ids; the depth, red and stencil
			// sizes of the first match are returned.
			if (scratch[0] == eglConfigId) {
				egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE,
						scratch);
				int gldDepthBits = scratch[0];

				egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE,
						scratch);
				int glxyzrgba;
				// A red size of 5 is read as a 5,6,5 surface and reported as GL_RGB; any other
				// size gives GL_RGBA.
				if (scratch[0] == 5) {
					// rgb = 5,6,5
					glxyzrgba = GLES20.GL_RGB;
				} else {
					glxyzrgba = GLES20.GL_RGBA;
				}

				egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE,
						scratch);
				int glbStencilBits = scratch[0];

				return new SurfaceFormat(gldDepthBits, glxyzrgba, glbStencilBits);
			}
		}

		// Used when no listed config has the surface's config id.
		return new SurfaceFormat(24, GLES20.GL_RGBA, 0);
	}

	@Override
	public final int queryContextId() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// The id is the hash code of the current context object, so it shows a context change only
		// while that object's hashCode does.
		return egl.eglGetCurrentContext().hashCode();
	}
}
