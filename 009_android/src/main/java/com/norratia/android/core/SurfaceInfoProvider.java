package com.norratia.android.core;

/**
 * Reads size, format and context identity of the current EGL draw surface.
 */
interface SurfaceInfoProvider {
	SurfaceSize getSurfaceSize();

	SurfaceFormat getSurfaceFormat();

	int getContextHash();
}
