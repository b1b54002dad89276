/*
 * Render target whose color texture is made and freed by native EGL image calls using the app
 * context's EGL image parameter, while framebuffer setup is inherited.
 */
package com.norratia.android.core;

import com.norratia.android.internal.AppContext;

final class EglRenderTarget extends RenderTarget
{
    @Override
    final protected int createTexture(int width, int height, RenderConfig config)
    {
        return NorratiaNative.newEGLImageTexture(width, height, AppContext.getInstance().getEglImageParameter());
    }

    @Override
    final protected void deleteTexture(int texture)
    {
        NorratiaNative.deleteEGLImageTexture(texture);
    }
}
