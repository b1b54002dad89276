/*
 * Reads the current EGL draw surface's size and the depth, color and stencil settings of its
 * config through the EGL14 API, and gives an id for the current context.
 */
package com.norratia.android.core;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.norratia.android.server.model.Dimensions;

@SuppressLint("NewApi")
public final class Egl14Query implements EglQuery {
	/**
	 * A one-element out-parameter shared by every call and reused for each query.
	 */
	private static int[] scratch = new int[1];

	@Override
	public final Dimensions querySize() {
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, scratch, 0);
		int width = scratch[0];
		EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, scratch, 0);
		int height = scratch[0];

		return new Dimensions(width, height);
	}

	@Override
	public final SurfaceFormat queryConfig() {
		EGLDisplay display = EGL14.eglGetCurrentDisplay();

		// Get current config.
		EGL14.eglQuerySurface(display, EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW),
				EGL14.EGL_CONFIG_ID, scratch, 0);
		int eglConfigId = scratch[0];

		// The list of configs grows until it holds every available config.
		int size = 10;
		EGLConfig[] eglConfigs;

		// Look through available configs and try to find matching id.
		int numReturned;
		// The array grows until the call returns fewer configs than it can hold: with 23 configs,
		// the tries are 10 (full), 20 (full), then 40, which returns 23.
		do {
			eglConfigs = new EGLConfig[size];
			scratch[0] = 0;
			EGL14.eglGetConfigs(display, eglConfigs, 0, eglConfigs.length, scratch, 0);
			numReturned = scratch[0];
			size *= 2;
		} while (numReturned == eglConfigs.length);
		for (int i = 0; i < numReturned; i++) {
			EGLConfig config = eglConfigs[i];
			EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_CONFIG_ID, scratch, 0);
			// The first config whose id equals the surface's config id supplies the depth, red and
			// stencil sizes.
			if (scratch[0] == eglConfigId) {
				EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_DEPTH_SIZE, scratch, 0);
				int gldDepthBits = scratch[0];

				EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_RED_SIZE, scratch, 0);
				int glxyzrgba;
				// A red size of 5 is read as a 5,6,5 surface and reported as GL_RGB; any other
				// size gives GL_RGBA.
				if (scratch[0] == 5) {
					// rgb = 5,6,5
					glxyzrgba = GLES20.GL_RGB;
				} else {
					glxyzrgba = GLES20.GL_RGBA;
				}

				EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_STENCIL_SIZE, scratch, 0);
				int glbStencilBits = scratch[0];

				return new SurfaceFormat(gldDepthBits, glxyzrgba, glbStencilBits);
			}
		}

		// Used when no listed config has the surface's config id.
		return new SurfaceFormat(24, GLES20.GL_RGBA, 0);
	}

	@Override
	public final int queryContextId() {
		EGLContext ctx = EGL14.eglGetCurrentContext();
		// The id is the context object's hash code.
		return ctx.hashCode();
	}
}
