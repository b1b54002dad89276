package com.norratia.android.core;

import com.norratia.android.devicewhitelist.WhitelistManager;

/**
 * Backs the color attachment with an EGL image texture made natively, in the format given for this
 * device.
 */
final class EglRenderTarget extends RenderTarget {
    @Override
    protected final int createTexture(int width, int height) {
        int format = WhitelistManager.getDeviceInfo().getEglImageFormat();
        return NorratiaNative.newEGLImageTexture(width, height, format);
    }
    
    @Override
    protected final void deleteTexture(int texture) {
        NorratiaNative.deleteEGLImageTexture(texture);
    }
}
