/*
 * Declares twelve static native methods, which by their names deal with graphic buffers and
 * textures, audio byte counts and transfer, thread affinity and font files. None has a Java body.
 * Calls reach native code and throw UnsatisfiedLinkError unless a library providing them has been
 * loaded.
 */
package com.norratia.android;

import java.nio.ByteBuffer;

class NorratiaNative {
    static native void computeGraphicBufferStride(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean);
    static native void copyTextureToBuffer(int paramInt1, ByteBuffer paramByteBuffer, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean1, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10);
    static native void deleteEGLImageTexture(int paramInt);
    static native int getNumAudioBytesFromCircularBuffer();
    static native int getNumAudioBytesReady();
    static native int newEGLImageTexture(int paramInt1, int paramInt2, boolean paramBoolean);
    static native void obtainAudioBytes(ByteBuffer paramByteBuffer, int paramInt);
    static native void setCircularBufferEnabled(boolean paramBoolean);
    static native void setCurrentThreadAffinity(int paramInt);
    static native void setNumChannels(int paramInt1, int paramInt2);
    static native void writeAudioData(float[] paramArrayOfFloat, int paramInt);

    static native void writeFontFiles(String name);
}
