package com.norratia.android;

final class EglImageTextureFactory extends TextureCreator {
    @Override
    protected final int createEglImageTexture(int width, int height) {
        // The texture is bound to the EGL context held by the shared RenderContext, so that
        // context must exist before this is called.
        return NorratiaNative.newEGLImageTexture(width, height, RenderContext.getInstance().getEglContext());
    }
}
