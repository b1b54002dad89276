/*
 * Declares static native methods, implemented outside Java, for the rendering and audio code; the
 * class holds no state of its own. RenderTarget uses glGetIntegerv and glBindFramebuffer to save
 * and restore GL bindings, and EglImageRenderTarget uses the EGLImage texture pair.
 */
package com.norratia.android.core;

import java.nio.ByteBuffer;

public class NorratiaNative {
	
	public static native void setCircularBufferEnabled(boolean enable);
	public static native void setNumChannels(int numInputChannels, int outputNumChannels);
	public static native int getNumAudioBytesFromCircularBuffer();
	public static native void writeAudioData(float[] data, int numWords);
	public static native int getNumAudioBytesReady();
	public static native void skipAudioBytes();
	public static native void obtainAudioBytes(ByteBuffer dst, int numBytes);

	static native int newEGLImageTexture(int width, int height, boolean targetCPU);
	static native void deleteEGLImageTexture(int handle);

	static native void computeGraphicBufferStride(int width, int height,
			int format, boolean cpuTarget);
	
	static native void copyTextureToBuffer(int framebuffer, ByteBuffer dst,
			int width, int height, int stride, boolean flipHorizontal,
			boolean flipVertical, int readX, int readY, int readWidth,
			int readHeight, int dstFormat, int dstType);
	public static native void initDefaultFramebuffer();
	public static native void setDefaultFramebuffer(int handle);
	public static native void glBindFramebuffer(int target, int framebuffer);

	/**
	 * Writes into values from index pos; every caller shown passes a fresh one-element array and
	 * pos 0.
	 */
	public static native void glGetIntegerv(int field, int[] values, int pos);
	public static native void setCurrentThreadAffinity(int set);
}
