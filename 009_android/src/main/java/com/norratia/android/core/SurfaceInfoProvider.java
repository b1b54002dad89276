/*
 * Reports the current GL surface's size, format and context identity.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

interface SurfaceInfoProvider {
	Dimensions getSurfaceSize();

	SurfaceFormat getSurfaceFormat();

	int getContextHash();
}
