/*
 * Reads the current EGL surface size, config format and context identity.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

interface EglQuery {
	Dimensions querySize();

	SurfaceFormat queryConfig();

	int queryContextId();
}
