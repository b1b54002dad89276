package com.norratia.android.core;

/**
 * Format of the current EGL draw surface: depth bits (16 or 24), the GL colour format (GL_RGB
 * for a 5-6-5 surface, otherwise GL_RGBA) and stencil bits (0 or 8). Offscreen targets are made
 * with the same format so the game renders into them as it would to the screen.
 */
public final class SurfaceFormat {
	public int depthBits;
	public int internalFormat;
	public int stencilBits;

	/**
	 * Values are stored as given; the ranges in the class comment are not checked here.
	 * internalFormat is a GL enum, not a bit count.
	 */
	public SurfaceFormat(int depthBits, int internalFormat, int stencilBits) {
		this.depthBits = depthBits;
		this.internalFormat = internalFormat;
		this.stencilBits = stencilBits;
	}
}
