/*
 * Declares the JNI entry points into native code: audio capture buffers, EGL image textures,
 * framebuffer binding and default-framebuffer handling, a derived GL context, device capabilities,
 * and drawing or color conversion into buffers. The class holds only static native methods, and
 * calling any of them throws UnsatisfiedLinkError unless the native library is loaded. The texture
 * framebuffers here use the EGL image, framebuffer-binding and integer-query methods in place of
 * their GLES20 counterparts.
 */
package com.norratia.android.core;

import java.nio.ByteBuffer;

public class NorratiaNative {

    public NorratiaNative() {
    }
    
    public static native void writeAudioData(float[] audio, int size);
    
    public static native int getNumAudioBytesFromCircularBuffer();
    
    public static native void setNumChannels(int n, int bitsPerSample);

    public static native void setCircularBufferEnabled(boolean enabled);

    public static native void skipAudioBytes();

    public static native void obtainAudioBytes(ByteBuffer buffer, int sizeInBytes);

    public static native int getNumAudioBytesReady();

    /**
     * Returns a GL texture name that the framebuffer classes attach as a color buffer; it is freed
     * through deleteEGLImageTexture.
     */
    static native int newEGLImageTexture(int width, int height, boolean isRGB);

    static native void deleteEGLImageTexture(int textureHandle);

    static native void computeGraphicBufferStride(int textureHandle, int width, int height,
        boolean needsPostBlit);

    public static native void initEglSwapBuffers();
    
    public static native void shutDownEglPatch();

    public static native void setGameActivityInForeground(boolean inForeground);

    public static native void initDefaultFramebuffer();

    public static native void setDefaultFramebuffer(int framebuffer);

    public static native void clobberDefaultFramebuffer();

    /**
     * Used by the texture framebuffers in place of GLES20.glBindFramebuffer and glGetIntegerv,
     * with the same arguments.
     */
    public static native void glBindFramebuffer(int target, int framebuffer);

    public static native void glGetIntegerv(int enumId, int[] params, int paramsOffset);

    public static native void initDerivedContext();

    public static native void makeDerivedContextCurrent();

    public static native void makeDerivedContextNoLongerCurrent();

    public static native void initDeviceSpecificInfo(int apiLevelInt,
    												 boolean vertexBufferObjectBroken,
    												 boolean eglImageSupported,
    												 int image_external_es, 
    												 int bind_frame_buffer_native,
    												 int get_frame_buffer_ivn_native, 
    												 int gl_extension_native, 
    												 int get_error_native,
    												 int last_bound_framebuffer_native,
    												 int last_bound_framebuffer_readable_native
    												 );
    
    public static native void drawQuadToBuffer(int textureId, int pixelWidth, int pixelHeight, int hasAlpha, int stride);
    
    public static native void colorConvert(int inputId, ByteBuffer buffer, int width, int height);
}
