/*
 * Swaps RenderTarget's plain GL texture for one that NorratiaNative creates and deletes through
 * its EGL image calls, passing a boolean read from DeviceSettings on creation.
 */
package com.norratia.android.core;

import com.norratia.android.device.DeviceSettings;

final class EglRenderTarget extends RenderTarget {
    @Override
    protected final int createTexture(int width, int height) {
        boolean format = DeviceSettings.getInstance().getEglImageOption();
        return NorratiaNative.newEGLImageTexture(width, height, format);
    }
    
    @Override
    protected final void deleteTexture(int texture) {
        NorratiaNative.deleteEGLImageTexture(texture);
    }
}
