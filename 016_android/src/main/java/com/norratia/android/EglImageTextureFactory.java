/*
 * Supplies OffscreenSurface with natively created EGL image textures, passing the EGL image option
 * from the device settings singleton.
 */
package com.norratia.android;

import com.norratia.android.device.DeviceSettings;

final class EglImageTextureFactory extends OffscreenSurface {
    @Override
    protected final int createTexture(int width, int height) {
        return NorratiaNative.newEGLImageTexture(width, height, DeviceSettings.getInstance().getEglImageOption());
    }
}
