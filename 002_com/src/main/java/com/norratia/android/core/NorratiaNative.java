package com.norratia.android.core;

import java.nio.ByteBuffer;

/**
 * Java side of the native bridge; every method is implemented in native code and must keep its
 * exact signature, or the JNI lookup fails with UnsatisfiedLinkError on first call.
 */
public class NorratiaNative {

    public static native void initEglSwapBuffers();
    public static native void shutDownEglPatch();

    public static native void setGameActivityInForeground(boolean isInForeground);

    public static native void initSpoofedFramebuffer();
    public static native void clobberSpoofedFramebuffer();
    public static native void setAppRenderingFramebuffer(int appRenderingFramebuffer);
    public static native int setCurrentFramebufferAsAppRenderingFramebuffer();

    /**
     * Returns a handle that the other render target methods take as renderTargetId; pass it to
     * destroyRenderTarget once it is no longer needed.
     */
    public static native long createPrimaryRenderTarget(int width, int height, int bitDepth,
            int glFormat, int packModeParam, int unpackModeParam);
    public static native void reinitializePrimaryRenderTarget(int width, int height, int bitDepth,
            int glFormat, int packModeParam, int unpackModeParam, long renderTargetId);

    public static native long createSecondaryRenderTarget(int physicalWidth, int physicalHeight,
            boolean isPhysicalWidthAndHeightDesiredDimensions, boolean isPowerOf2Ideal,
            int framebufferId);
    public static native void reinitializeSecondaryRenderTarget(int physicalWidth, int physicalHeight,
            boolean isPhysicalWidthAndHeightDesiredDimensions, boolean isPowerOf2Ideal,
            int framebufferId, long renderTargetId);

    public static native long createScreenRenderTarget(int framebufferId, int width, int height);
    public static native void reinitializeScreenRenderTarget(int framebufferId, int width, int height,
            long renderTargetId);
    public static native void destroyRenderTarget(long renderTargetId);
    public static native void makeRenderTargetSpoofed(long renderTargetId);
    /**
     * May throw RenderTargetException from native code, so callers must handle it along with the
     * returned int.
     */
    public static native int setRenderTargetTextureIndex(long renderTargetId, int index) throws RenderTargetException;

    public static native boolean initDerivedContext();
    public static native void makeDerivedContextCurrent();
    public static native void makeDerivedContextNoLongerCurrent();
    public static native String getDerivedContextRendererVersion();

    public static native void initDeviceSpecificInfo(int manufacturerTextureFormat,
            boolean deviceSupportsTripleBuffering, boolean shouldEncodeTopToBottom,
            int manufacturerEncodingOption, int maxTextureWidth, int maxTextureHeight,
            int encodingWidthMinimum, int encodingHeightMinimum, int desiredIFrameSpacing,
            int desiredMinimumBitRate);

    public static native long createPrimaryToSecondaryQuadDrawer();
    public static native long createPrimaryToScreenQuadDrawer();
    public static native void reinitializeQuadDrawer(long quadId);
    /**
     * Takes the handle returned by either create...QuadDrawer method.
     */
    public static native long destroyQuadDrawer(long quadId);
    public static native void drawQuad(int textureId, long quadId, int blurLevel, int blurType);
    public static native int drawQuadRestoreState(long quadId, long sourceRenderTargetId,
            long destinationRenderTargetId);

    public static native void bindRenderTargetForWriting(long renderTargetId);

    /**
     * Converts the pixels in buf between the two formats; buf is passed to native code as is.
     */
    public static native void colorConvert(
            int width,
            ByteBuffer buf,
            int srcFormat,
            int dstFormat);

}
