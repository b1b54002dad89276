/*
 * Declares static native methods that the package calls for thread affinity, EGL image textures,
 * copies from textures into buffers, and audio data; their bodies live in native code.
 */
package com.norratia.android;

import java.nio.ByteBuffer;

class NorratiaNative {
	static native void setCurrentThreadAffinity(int cpu);

	/**
	 * EglImageRenderTarget passes the device's EGL image option as isVideo and uses the returned
	 * int as its GL texture name.
	 */
	static native int newEGLImageTexture(int w, int h, boolean isVideo);

	static native void computeGraphicBufferStride(int width, int height,
			int format, boolean forEGL);

	static native void copyTextureToBuffer(int textureId,
			ByteBuffer textureBuffer, int glWidth, int glHeight,
			int stride, boolean flip, int x, int y,
			int textureWidth, int textureHeight, int frameWidth,
			int frameHeight);

	/**
	 * Copies the texture into the codec's input buffer in the codec's color format; the flags
	 * carry the board-specific layout quirks.
	 */
	static native void copyTextureToBuffer(int textureId, ByteBuffer buffer, int width,
			int height, int colorFormat, boolean quirkBoard, int quirkFlags);
	
	static native void setCircularBufferEnabled(boolean enable);

	static native int getNumAudioBytesReady();

	static native int getNumAudioBytesFromCircularBuffer();

	static native void obtainAudioBytes(ByteBuffer data, int size);

	static native void writeAudioData(float[] data, int size);
	
	static native void setNumChannels(int numOutputChannels, int numChannels);
}
