/*
 * Targets framebuffer 0, so bind and makeCurrent use id 0 instead of an offscreen framebuffer
 * object.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

final class DefaultFramebuffer extends FramebufferTarget {
  @Override
  final void bind() {
    NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }

  @Override
  final void makeCurrent() {
    NorratiaNative.setDefaultFramebuffer(0);
  }
}
