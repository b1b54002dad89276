/*
 * Does the same work as the EGL10 version through the EGL14 API: surface size, surface format and
 * a context hash, all from the current draw surface and context. Instead of listing every config,
 * it asks eglChooseConfig for at most one config that matches the surface's config id. It then
 * checks that id again before reading depth, red and stencil sizes. With no match, it returns
 * 24-bit depth, RGBA and no stencil.
 */
package com.norratia.android.core;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import com.norratia.android.server.model.Dimensions;

public final class Egl14SurfaceInfo implements SurfaceInfoProvider {
	/**
	 * One output slot reused by each EGL14 query, read straight after each call.
	 */
	private static int[] value = new int[1];

	@Override
	public final Dimensions getSurfaceSize() {
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, value, 0);
		int width = value[0];
		EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, value, 0);
		int height = value[0];
		return new Dimensions(width, height);
	}

	@Override
	public final SurfaceFormat getSurfaceFormat() {
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		// EGL_CONFIG_ID of the current draw surface
		EGL14.eglQuerySurface(display, EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), EGL14.EGL_CONFIG_ID, value, 0);
		int configId = value[0];
		// Select the config by its EGL_CONFIG_ID (terminated by EGL_NONE); if none is found the
		// defaults are used.
		EGLConfig[] configs = new EGLConfig[1];
		// The last two arguments limit the result to one config and write the number found into
		// value.
		EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_CONFIG_ID, configId, EGL14.EGL_NONE}, 0, configs, 0, 1, value, 0);
		int returned = value[0];
		for (int i = 0; i < returned; i++) {
			EGLConfig config = configs[i];
			EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_CONFIG_ID, value, 0);
			// The id is checked again, so only a config that truly matches supplies the format.
			if (value[0] == configId) {
				EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_DEPTH_SIZE, value, 0);
				int depthSize = value[0];
				EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_RED_SIZE, value, 0);
				int redSize = value[0];
				EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_STENCIL_SIZE, value, 0);
				int stencilSize = value[0];
				// GL_RGB for 5-bit red, otherwise GL_RGBA
				int colorFormat = redSize == 5 ? GLES20.GL_RGB : GLES20.GL_RGBA;
				return new SurfaceFormat(depthSize, colorFormat, stencilSize);
			}
		}
		return new SurfaceFormat(24, GLES20.GL_RGBA, 0);
	}

	@Override
	public final int getContextHash() {
		EGLContext context = EGL14.eglGetCurrentContext();
		// The context object's hash stands for the context; a change shows the current context has
		// been replaced.
		return context.hashCode();
	}
}
