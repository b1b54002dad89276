package com.norratia.android;

import com.norratia.android.device.DeviceSettings;

/**
 * Offscreen surface whose texture comes from Norratia.newEGLImageTexture rather than plain
 * glGenTextures.
 */
final class EglImageSurface extends OffscreenSurface {
        @Override
protected final int createTexture(int w, int h) {
        return NorratiaNative.newEGLImageTexture(w, h, DeviceSettings.getInstance().getEglImageOption());
        }
        }
