/*
 * Reads from the EGL10 context current on the calling thread: the draw surface's size, its pixel
 * format and an identity hash for the context. To find the format it reads the surface's config
 * id, then walks every config the display has to find the one with that id. It takes depth, red
 * and stencil sizes from that config. If no config matches, it returns 24-bit depth, RGBA and no
 * stencil.
 */
package com.norratia.android.core;

import android.opengl.GLES20;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import com.norratia.android.server.model.Dimensions;

public final class Egl10SurfaceInfo implements SurfaceInfoProvider {
	/**
	 * One output slot reused by every query. Each result is copied out straight after its call,
	 * before the next query overwrites it.
	 */
	private static int[] value = new int[1];

	@Override
	public final Dimensions getSurfaceSize() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetCurrentDisplay();
		EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, value);
		int width = value[0];
		egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, value);
		int height = value[0];
		return new Dimensions(width, height);
	}

	@Override
	public final SurfaceFormat getSurfaceFormat() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetCurrentDisplay();
		// EGL_CONFIG_ID of the current draw surface
		egl.eglQuerySurface(display, egl.eglGetCurrentSurface(EGL10.EGL_DRAW), EGL10.EGL_CONFIG_ID, value);
		int configId = value[0];
		// A null array returns only the config count, which sizes the array filled by the second
		// call.
		egl.eglGetConfigs(display, null, 0, value);
		int configCount = value[0];
		EGLConfig[] configs = new EGLConfig[configCount];
		egl.eglGetConfigs(display, configs, configCount, value);
		int returned = value[0];
		// Only the number of configs actually returned is walked, not the array length.
		for (int i = 0; i < returned; i++) {
			EGLConfig config = configs[i];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, value);
			if (value[0] == configId) {
				egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value);
				int depthSize = value[0];
				egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value);
				int redSize = value[0];
				egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value);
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
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLContext context = egl.eglGetCurrentContext();
		// The context object's hash stands for the context, so two calls can tell whether the
		// context has changed.
		return context.hashCode();
	}
}
