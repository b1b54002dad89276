/*
 * Declares JNI entry points into native code: audio circular-buffer transfer, EGL image textures,
 * default framebuffer tracking, framebuffer binding and integer queries, a derived GL context,
 * device-specific setup, quad drawing and colour conversion. Every member is a static native
 * method with no Java body. The framebuffer classes here call glBindFramebuffer and glGetIntegerv
 * from this class instead of the GLES20 versions.
 */
package com.norratia.android.core;

import java.nio.ByteBuffer;

public class NorratiaNative {
  public static native void setCircularBufferEnabled(boolean enabled);
  public static native void setNumChannels(int numFirstMonoChannels, int numInterleavedStereoPairs);
  public static native int getNumAudioBytesFromCircularBuffer();
  public static native void writeAudioData(float[] channelData, int bytesRecorded);
  public static native void obtainAudioBytes(ByteBuffer holder, int numAudioBytes);
  public static native void skipAudioBytes();
  public static native int getNumAudioBytesReady();

  /**
   * Package-private; EglImageFramebuffer passes the device's EGL image option as the boolean.
   */
  static native int newEGLImageTexture(int width, int height, boolean shareWithJava);
  static native void deleteEGLImageTexture(int textureId);
  static native void computeGraphicBufferStride(int texture, int width, int height, boolean shareWithJava);

  public static native void initDefaultFramebuffer();
  /**
   * DefaultFramebuffer passes 0 and FramebufferTarget.makeCurrent passes its framebuffer id.
   */
  public static native void setDefaultFramebuffer(int framebufferId);
  public static native void clobberDefaultFramebuffer();

  public static native void glBindFramebuffer(int target, int framebufferId);
  public static native void glGetIntegerv(int pname, int[] params, int offset);

  public static native void initDerivedContext();
  public static native void makeDerivedContextCurrent();
  public static native void makeDerivedContextNoLongerCurrent();

  public static native void initDeviceSpecificInfo(
      int apiLevel,
      boolean needsLockSurface,
      boolean needsSwitchingWorkaround,
      int numBackendContexts,
      int criticalSection,
      int numBackendTextures,
      int deviceFlags,
      int deviceId,
      int slotId,
      int schemaId);

  public static native void drawQuadToBuffer(
      int program,
      int textureId, int offset, int quadSize, int stride
  );

  public static native void colorConvert(int width, ByteBuffer dst, int offset, int stride);
}
