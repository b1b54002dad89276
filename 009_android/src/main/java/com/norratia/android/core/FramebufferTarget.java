/*
 * Wraps an offscreen framebuffer object with a colour texture attachment and an optional depth and
 * stencil DepthBuffer. setup records the size, creates the texture through the overridable
 * createTexture, attaches it and any renderbuffers to the given framebuffer id, clears them, and
 * rebinds the previously bound framebuffer and active texture unit. bind and makeCurrent rebind
 * the framebuffer and reattach this texture on each call, which lets several targets share one
 * framebuffer id. makeCurrent also passes the id to native code as the default framebuffer.
 * release frees the renderbuffers and the texture but not the framebuffer object.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

class FramebufferTarget {
  /**
   * Set only when setup gets a non-null DepthBuffer; release frees it.
   */
  private DepthBuffer renderbuffers;
  /**
   * The framebuffer id passed to setup; release does not delete it, so whoever created it must.
   */
  int framebufferId;
  int textureId;

  /**
   * Drawable area: setup sets the origin to 0,0 and the size to the content size.
   */
  int originX;
  int originY;
  int width;
  int height;

  /**
   * Single-element buffer reused by setup and createTexture for GL query and generate results.
   */
  private int[] scratchArray = new int[1];

  void setup(Dimensions contentSize, int pixelFormat, int offScreenFramebufferId,
      DepthBuffer depthBuffer) {
    int contentWidth = contentSize.width;
    int contentHeight = contentSize.height;

    this.originX = 0;
    this.originY = 0;
    this.width = contentSize.width;
    this.height = contentSize.height;

    // The current framebuffer and active texture unit are read first so the end of setup can
    // rebind them.
    NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratchArray, 0);
    int previousFramebufferId = scratchArray[0];
    NorratiaNative.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratchArray, 0);
    int previousActiveTexture = scratchArray[0];

    this.framebufferId = offScreenFramebufferId;
    NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offScreenFramebufferId);
    // Unit 0 is selected because createTexture and attachTexture bind the texture on it.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    this.textureId = createTexture(contentWidth, contentHeight, pixelFormat);
    attachTexture();

    if (depthBuffer != null) {
      this.renderbuffers = depthBuffer;
      // Attach the depth (and optional stencil) renderbuffers, keeping the previous renderbuffer binding.
      NorratiaNative.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, scratchArray, 0);
      int previousRenderbufferId = scratchArray[0];
      NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
      GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffers.depthRenderbuffer);
      GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
          GLES20.GL_RENDERBUFFER, renderbuffers.depthRenderbuffer);
      // A zero stencil id means depth only, so no stencil attachment is made.
      if (renderbuffers.stencilRenderbuffer != 0) {
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffers.stencilRenderbuffer);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT,
            GLES20.GL_RENDERBUFFER, renderbuffers.stencilRenderbuffer);
      }
      GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, previousRenderbufferId);
    }

    // A GL error is only logged at verbose level; setup carries on.
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      Norratia.Logger.verbose("Creating framebuffer: glError = " + error);
    }

    // Example: depth id 5 and stencil id 0 give COLOR|DEPTH bits; with no DepthBuffer only colour
    // is cleared. The clear hits the offscreen framebuffer, which is still bound.
    GLES20.glClearColor(0f, 0f, 0f, 1f);
    int bitsToClear = GLES20.GL_COLOR_BUFFER_BIT;
    if (depthBuffer != null) {
      if (depthBuffer.depthRenderbuffer != 0) {
        bitsToClear |= GLES20.GL_DEPTH_BUFFER_BIT;
      }
      if (depthBuffer.stencilRenderbuffer != 0) {
        bitsToClear |= GLES20.GL_STENCIL_BUFFER_BIT;
      }
    }
    GLES20.glClear(bitsToClear);

    GLES20.glActiveTexture(previousActiveTexture);
    NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebufferId);
  }

  /**
   * The texture is reattached on every bind because the shared framebuffer id may still hold
   * another target's texture from an earlier bind.
   */
  void bind() {
    NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    attachTexture();
  }

  /**
   * Subclasses should override this to provide different texture storage.
   * @return The textureId of the generated texture
   */
  protected int createTexture(int width, int height, int pixelFormat) {
    // Default storage: a plain GL texture with linear filtering and edge clamping.
    GLES20.glGenTextures(1, scratchArray, 0);
    int textureId = scratchArray[0];

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

    // Each parameter is read and only written when it differs from LINEAR filtering or
    // CLAMP_TO_EDGE wrapping.
    int[] textureMinFilter = new int[1];
    int[] textureMagFilter = new int[1];
    int[] textureWrapS = new int[1];
    int[] textureWrapT = new int[1];
    GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, textureMinFilter, 0);
    if (textureMinFilter[0] != GLES20.GL_LINEAR) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    }
    GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, textureMagFilter, 0);
    if (textureMagFilter[0] != GLES20.GL_LINEAR) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }
    GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, textureWrapS, 0);
    if (textureWrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    }
    GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, textureWrapT, 0);
    if (textureWrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    int pixelDataFormat;
    int pixelType;
    // GL_RGB gives 16-bit 5-6-5 pixels; any other value, e.g. GL_RGBA, uses RGBA data with one
    // byte per channel, while pixelFormat itself is the internal format.
    if (pixelFormat == GLES20.GL_RGB) {
      pixelDataFormat = GLES20.GL_RGB;
      pixelType = GLES20.GL_UNSIGNED_SHORT_5_6_5;
    } else {
      pixelDataFormat = GLES20.GL_RGBA;
      pixelType = GLES20.GL_UNSIGNED_BYTE;
    }
    // Null data allocates storage without uploading pixels.
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelDataFormat, pixelType, null);

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    if (textureWrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, textureWrapT[0]);
    }
    if (textureWrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, textureWrapS[0]);
    }
    if (textureMagFilter[0] != GLES20.GL_LINEAR) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, textureMagFilter[0]);
    }
    if (textureMinFilter[0] != GLES20.GL_LINEAR) {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, textureMinFilter[0]);
    }

    return textureId;
  }

  /**
   * An RGBA colour texture of the given size.
   */
  protected int createTexture(int width, int height) {
    return createTexture(width, height, GLES20.GL_RGBA);
  }

  protected void deleteTexture(int textureId) {
    GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
  }

  /**
   * Binds the texture on unit 0 and attaches it as colour attachment 0 of whatever framebuffer is
   * bound now; an incomplete status is only logged.
   */
  private void attachTexture() {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

    int status;
    if ((status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      Norratia.Logger.verbose("OpenGL framebuffer generation failed with err = " + status + "\n");
    }
  }

  /**
   * textureId is zeroed after deletion, so a later call skips deleting it again.
   */
  final void release() {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    if (renderbuffers != null) {
      renderbuffers.release();
    }
    if (textureId != 0) {
      deleteTexture(textureId);
      textureId = 0;
    }
  }

  /**
   * Same rebind as bind, and native code is then told to treat this framebuffer id as the default
   * one.
   */
  void makeCurrent() {
    NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    attachTexture();

    NorratiaNative.setDefaultFramebuffer(framebufferId);
  }
}
