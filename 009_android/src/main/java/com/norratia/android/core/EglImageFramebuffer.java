/*
 * Backs a framebuffer target with a texture made by the native EGL image calls instead of
 * glTexImage2D storage. After the base setup it binds and clears the new target, waits for GL to
 * finish, asks native code to compute the graphic buffer stride for the texture, then clears to
 * black. It restores the saved GL state and the clear colour it read at the start.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.device.DeviceSettings;
import com.norratia.android.server.model.Dimensions;

final class EglImageFramebuffer extends FramebufferTarget {
  @Override
  final void setup(Dimensions contentSize, int pixelFormat, int offScreenFramebufferId,
      DepthBuffer depthBuffer) {
    super.setup(contentSize, pixelFormat, offScreenFramebufferId, depthBuffer);

    int contentWidth = contentSize.width;
    int contentHeight = contentSize.height;

    // GL state is snapshotted here and restored after the clears and the stride call.
    GlStateSnapshot state = GlStateHelper.saveGlState(0);

    float[] clearColor = new float[4];
    GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, clearColor, 0);

    this.bind();

    GLES20.glClearColor(1f, 0.5f, 0.5f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    // glFinish blocks until the clear has completed, so it is done before the native stride call
    // runs.
    GLES20.glFinish();

    NorratiaNative.computeGraphicBufferStride(textureId, contentWidth, contentHeight,
        DeviceSettings.getInstance().getStrideOption());

    GLES20.glClearColor(0f, 0f, 0f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    GlStateHelper.restoreGlState(state, false);

    // Puts back the clear colour read before the two clears changed it.
    GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
  }

  @Override
  protected final int createTexture(int width, int height, int pixelFormat) {
    return NorratiaNative.newEGLImageTexture(width, height, DeviceSettings.getInstance().getEglImageOption());
  }

  @Override
  protected final void deleteTexture(int textureId) {
    NorratiaNative.deleteEGLImageTexture(textureId);
  }
}
