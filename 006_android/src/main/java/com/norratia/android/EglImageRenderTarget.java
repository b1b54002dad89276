package com.norratia.android;

/**
 * A render target whose color texture comes from native code, with the flag taken from the device
 * capabilities.
 */
final class EglImageRenderTarget extends RenderTarget {
	@Override
	protected final int createTexture(int width, int height) {
		return NorratiaNative.newEGLImageTexture(width, height,
				DeviceCapabilities.getInstance().eglImageFlag());
	}
}
