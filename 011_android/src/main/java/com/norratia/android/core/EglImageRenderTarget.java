/*
 * Replaces RenderTarget's plain GL texture with a native EGLImage texture, created using a
 * device-setting option and deleted natively.
 */
package com.norratia.android.core;

import com.norratia.android.device.DeviceSettings;

final class EglImageRenderTarget extends RenderTarget {
	
	@Override
	protected final int createTexture(int width, int height) {
		return NorratiaNative.newEGLImageTexture(width, height,
				DeviceSettings.getInstance().getEglImageOption());

	}

	@Override
	protected final void deleteTexture(int texture) {
		NorratiaNative.deleteEGLImageTexture(texture);
	}
}
