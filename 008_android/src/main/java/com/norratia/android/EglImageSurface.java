package com.norratia.android;

/**
 * Offscreen surface whose texture comes from Norratia.newEGLImageTexture rather than plain
 * glGenTextures.
 */
final class EglImageSurface extends OffscreenSurface {
        @Override
protected final int createTexture(int w, int h) {
        return Norratia.newEGLImageTexture(w, h);
        }
        }
