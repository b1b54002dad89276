/*
 * Backs the framebuffer's color attachment with an EGL image texture that native calls create and
 * free, passing the device's EGL image option at creation.
 */
package com.norratia.android.core;

import com.norratia.android.device.DeviceSettings;

final class EglImageFramebufferTarget extends FramebufferTarget {
    @Override
    protected final int createTexture(int width, int height) {
        return NorratiaNative.newEGLImageTexture(width, height, DeviceSettings.getInstance().getEglImageOption());
    }

    @Override
    protected final void deleteTexture(int texture) {
        NorratiaNative.deleteEGLImageTexture(texture);
    }
}
