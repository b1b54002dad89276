/*
 * Declares only static native methods and holds no Java fields, so every call goes straight into
 * native code. The create methods for render targets and quad drawers return long handles, which
 * callers keep and pass back to the matching reinitialize, draw, bind and destroy methods.
 * Framebuffer, context, audio and texture calls take plain GL ids, sizes and format codes as ints
 * and booleans. Pixel and audio data move through ByteBuffer and float array arguments rather than
 * return values.
 */
package com.norratia.android.core;

import java.nio.ByteBuffer;

public class NorratiaNative {

    public static native void initEglSwapBuffers();
    public static native void shutDownEglPatch();

    public static native void setGameActivityInForeground(boolean isInForeground);

    public static native void initSpoofedFramebuffer();
    public static native void clobberSpoofedFramebuffer();
    public static native void setAppRenderingFramebuffer(int appRenderingFramebuffer);
    public static native int setCurrentFramebufferAsAppRenderingFramebuffer();

    /**
     * Returns a long handle for the new target. Pass that same value as renderTargetId to
     * reinitializePrimaryRenderTarget, destroyRenderTarget, makeRenderTargetSpoofed,
     * bindRenderTargetForWriting and the quad draw methods.
     */
    public static native long createPrimaryRenderTarget(int width, int height, int bitDepth,
            int glFormat, int packModeParam, int unpackModeParam);
    /**
     * Takes every argument of createPrimaryRenderTarget plus the handle that create returned.
     */
    public static native void reinitializePrimaryRenderTarget(int width, int height, int bitDepth,
            int glFormat, int packModeParam, int unpackModeParam, long renderTargetId);

    /**
     * Sizes here are physical dimensions. Two flags say whether those dimensions are the desired
     * ones and whether a power-of-two size is ideal, and the target is tied to an existing
     * framebuffer id.
     */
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
     * This is the only method in the class declared to throw RecordingException, so callers must
     * catch or declare it.
     */
    public static native int setRenderTargetTextureIndex(long renderTargetId, int index) throws RecordingException;

    public static native boolean initDerivedContext();
    public static native void makeDerivedContextCurrent();
    public static native void makeDerivedContextNoLongerCurrent();
    public static native String getDerivedContextRendererVersion();

    public static native void initDeviceSpecificInfo(int manufacturerTextureFormat,
            boolean deviceSupportsTripleBuffering, boolean shouldEncodeTopToBottom,
            int manufacturerEncodingOption, int maxTextureWidth, int maxTextureHeight,
            int encodingWidthMinimum, int encodingHeightMinimum, int desiredIFrameSpacing,
            int desiredMinimumBitRate);

    /**
     * Both factories return a quad id used by reinitializeQuadDrawer, drawQuad,
     * drawQuadRestoreState and destroyQuadDrawer. destroyQuadDrawer also returns a long.
     */
    public static native long createPrimaryToSecondaryQuadDrawer();
    public static native long createPrimaryToScreenQuadDrawer();
    public static native void reinitializeQuadDrawer(long quadId);
    public static native long destroyQuadDrawer(long quadId);
    public static native void drawQuad(int textureId, long quadId, int blurLevel, int blurType);
    /**
     * Takes the quad id together with source and destination render target handles, and returns an
     * int.
     */
    public static native int drawQuadRestoreState(long quadId, long sourceRenderTargetId,
            long destinationRenderTargetId);

    public static native void bindRenderTargetForWriting(long renderTargetId);

    /**
     * Takes a width but no height, along with the buffer and integer codes for the source and
     * destination formats.
     */
    public static native void colorConvert(
            int width,
            ByteBuffer buf,
            int srcFormat,
            int dstFormat);

    // Game audio: FMOD capture and the circular buffer of PCM written by the game.
    public static native boolean initializeFmod();
    public static native void setAudioSettings(int sampleRate, int numChannels);
    /**
     * The game writes float samples with a count in dataSize, while readers receive bytes through
     * obtainAudioBytes into a ByteBuffer.
     */
    public static native void writeAudioData(float[] data, int dataSize);
    public static native int getNumAudioBytesReady();
    public static native int getNumAudioBytesFromCircularBuffer();
    public static native void obtainAudioBytes(ByteBuffer destination, int numBytes);
    public static native void skipAudioBytes();
    public static native void setCircularBufferEnabled(boolean enabled);
    /**
     * Sets input and output channel counts separately, whereas setAudioSettings takes a single
     * count together with the sample rate.
     */
    public static native void setNumChannels(int numInputChannels, int numOutputChannels);

    // The game's default framebuffer, which the native side redirects while recording.
    public static native void initDefaultFramebuffer();
    public static native void setDefaultFramebuffer(int framebuffer);
    public static native void clobberDefaultFramebuffer();

    /**
     * Used in place of GLES20.glBindFramebuffer and glGetIntegerv, so the native side can track
     * the framebuffer state.
     */
    public static native void glBindFramebuffer(int target, int framebuffer);
    /**
     * Has the same shape as GLES20.glGetIntegerv: results are written into params starting at
     * offset.
     */
    public static native void glGetIntegerv(int pname, int[] params, int offset);

    /**
     * Returns a GL texture backed by an EGL image; it must be freed with deleteEGLImageTexture,
     * not glDeleteTextures.
     */
    public static native int newEGLImageTexture(int width, int height, boolean eglImageOption);
    public static native void deleteEGLImageTexture(int texture);
    /**
     * Takes the texture together with the same width, height and eglImageOption that were passed
     * to newEGLImageTexture.
     */
    public static native void computeGraphicBufferStride(int texture, int width, int height,
            boolean eglImageOption);
    /**
     * Reads the rectangle given by readX, readY, readWidth and readHeight from the framebuffer
     * into dst, using the given row stride. It can flip horizontally and vertically, and writes in
     * the requested GL format and type codes.
     */
    public static native void copyTextureToBuffer(int framebuffer, ByteBuffer dst,
            int width, int height, int stride, boolean flipHorizontal,
            boolean flipVertical, int readX, int readY, int readWidth,
            int readHeight, int dstFormat, int dstType);
    public static native void drawQuadToBuffer(int textureId, int x, int y, int width, int height);

}
