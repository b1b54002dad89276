/*
 * Declares the native methods behind audio capture, EGL and framebuffer setup, render targets, a
 * derived GL context, quad drawing and YUV colour conversion; each call runs in a native library,
 * which must be loaded before the first call. Create methods return long handles that are later
 * passed to the matching reinitialize, destroy, draw or bind methods. The encoder thread creates a
 * primary-to-secondary quad drawer while the derived context is current, then calls drawQuad and
 * colorConvert for each frame to fill codec input buffers.
 */
package com.norratia.android.core;

import java.nio.ByteBuffer;

public class NorratiaNative {
    public static native boolean initializeFmod();

    public static native int getNumAudioBytesReady();

    /**
     * Copies numBytes of audio into destination, which the caller supplies, presumably sized after
     * getNumAudioBytesReady.
     */
    public static native void obtainAudioBytes(ByteBuffer destination, int numBytes);

    public static native void skipAudioBytes();

    public static native void setCircularBufferEnabled(boolean enabled);

    public static native void setNumChannels(int streamIndex, int numChannels);

    public static native int getNumAudioBytesFromCircularBuffer();

    public static native void writeAudioData(float[] data, int dataSize);

    public static native void initEglSwapBuffers();

    public static native void shutDownEglPatch();

    public static native void setGameActivityInForeground(boolean foreground);

    public static native void initDefaultFramebuffer();

    public static native void setDefaultFramebuffer(int nativeHandle);

    public static native void clobberDefaultFramebuffer();

    /**
     * The returned handle identifies the render target in every later reinitialize, destroy, bind
     * or default call.
     */
    public static native long createPrimaryRenderTarget(int x, int y, int width, int height, int colorDepthBits, int depthDepthBits);

    public static native void reinitializePrimaryRenderTarget(int newWidth, int newHeight, int newX, int newY, int newDepth, int newAccelerationFactor, long renderTargetHandle);

    public static native long createSecondaryRenderTarget(int width, int height, boolean linearFiltering, boolean alphaBlending, int depth);

    public static native void reinitializeSecondaryRenderTarget(int newWidth, int newHeight, boolean newLinearFiltering, boolean newAlphaBlending, int newDepth, long renderTargetHandle);

    public static native long createScreenRenderTarget(int width, int height);

    public static native void reinitializeScreenRenderTarget(int newWidth, int newHeight, long renderTargetHandle);

    public static native void destroyRenderTarget(long renderTargetHandle);

    public static native void makeRenderTargetDefault(long renderTargetHandle);

    /**
     * Failures in the native GL code are reported as GlException rather than through the return
     * value.
     */
    public static native int setRenderTargetTextureIndex(long renderTargetHandle, int textureIndex) throws GlException;

    public static native boolean initDerivedContext();

    public static native void makeDerivedContextCurrent();

    public static native void makeDerivedContextNoLongerCurrent();

    public static native String getDerivedContextRendererVersion();

    /**
     * The video encoder passes the chosen codec colour format, the HD and test-mode flags, the
     * size limits from the device settings and the SDK level.
     */
    public static native void initDeviceSpecificInfo(int colorFormat,  boolean leftAlign,  boolean padTo16, int H, int V, int Y, int U, int G, int I, int sdkVersion);

    /**
     * Returns a handle that the caller must keep; the video encoder treats 0 as not yet created.
     */
    public static native long createPrimaryToSecondaryQuadDrawer();

    public static native long createPrimaryToScreenQuadDrawer();

    public static native void reinitializeQuadDrawer(long quadDrawerHandle);

    public static native long destroyQuadDrawer(long quadDrawerHandle);

    public static native void drawQuad(int textureIndex, long quadDrawerHandle, int viewPortWidth, int viewPortHeight);

    public static native int drawQuadRestoreState(long handle, long displayHandle, long callerPrivateDataPointer);

    public static native void bindRenderTargetForWriting(long targetHandle);

    /**
     * Writes the texture as YUV420 into yuvPlane, which the video encoder passes as a codec input
     * buffer of width × height × 1.5 bytes.
     */
    public static native void colorConvert(int textureIndex, ByteBuffer yuvPlane, int width, int height);
}
