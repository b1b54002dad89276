/*
 * Keeps two EGL image framebuffer targets that share one framebuffer object and alternates between
 * them. refresh deletes and regenerates the framebuffer and targets when
 * GlStateHelper.getBackendTextureCount returns a new value, builds targets if none exist, and
 * resets the current texture. advance records the texture of the target just used and moves to the
 * other; getCurrentTarget then returns the one to draw into next.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.device.DeviceSettings;
import com.norratia.android.server.model.Dimensions;

/**
 * Manages two textures and alternates between them.
 */
public final class SwapChain {
  private EglImageFramebuffer[] targets;
  private int index = 0;

  int contextId;
  private int framebufferId;

  private int[] scratchArray = new int[1];

  /**
   * -1 means no finished texture until advance runs after a refresh.
   */
  private int currentTexture = -1;

  final void refresh(Dimensions contentSize) {
    int currentContextId = GlStateHelper.getBackendTextureCount();
    if (contextId != currentContextId) {
      contextId = currentContextId;
      if (targets != null) {
        for (int i = 0; i < targets.length; i++) {
          targets[i].release();
          targets[i] = null;
        }
        targets = null;
      }
      if (framebufferId != 0) {
        scratchArray[0] = framebufferId;
        GLES20.glDeleteFramebuffers(1, scratchArray, 0);
        framebufferId = 0;
      }

      GLES20.glGenFramebuffers(1, scratchArray, 0);
      this.framebufferId = scratchArray[0];
    }

    if (targets == null) {
      DeviceSettings.getInstance();

      targets = new EglImageFramebuffer[2];
      for (int i = 0; i < targets.length; i++) {
        targets[i] = new EglImageFramebuffer();
        targets[i].setup(contentSize, GLES20.GL_RGBA, framebufferId, null);
      }
    }

    currentTexture = -1;
  }

  /**
   * Example with two targets: at index 0 the texture of targets[0] is recorded and index becomes
   * 1; the next call records targets[1] and wraps index back to 0.
   */
  final void advance() {
    currentTexture = targets[index].textureId;
    index++;
    index %= targets.length;
  }

  final int getCurrentTexture() {
    return currentTexture;
  }

  final FramebufferTarget getCurrentTarget() {
    return targets[index];
  }
}
