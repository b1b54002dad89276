/*
 * Creates its offscreen texture in native code as an EGL image, passing the device-wide EGL image
 * option.
 */
package com.norratia.android;

import com.norratia.android.device.DeviceSettings;

final class EglImageRenderTarget extends OffscreenSurface {
	@Override
	protected final int createTexture(int width, int height) {
		return NorratiaNative.newEGLImageTexture(width, height,
				DeviceSettings.getInstance().getEglImageOption());
	}
}
