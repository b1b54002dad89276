/*
 * Feeds a MediaCodec through its input byte buffers: frames are drawn into an offscreen
 * framebuffer texture, and encodeFrame copies that texture into a dequeued codec input buffer
 * using the codec's colour format. prepare must run first on a thread with a current GL context,
 * because it stores the codec, format and size and sets up the framebuffer that encodeFrame reads.
 * Presentation times come from the FrameClock base class, which start resets. isReady always
 * reports true and the signal methods do nothing, so readiness depends only on prepare having run.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.encoder.BoardFilter;

import java.nio.ByteBuffer;
import com.norratia.android.server.model.Dimensions;

abstract class BufferEncoder extends FrameClock implements FrameSink {
	ShaderBlitter owner;
	private MediaFormat format;
	private int width, height;
	protected EglImageFramebufferTarget framebuffer;
	private MediaCodec codec;
	
	BufferEncoder(ShaderBlitter owner) {
		this.owner = owner;
		framebuffer = new EglImageFramebufferTarget();
	}
	
	@Override
	public final int[] getSupportedTypes(){
		// Only the planar and semi-planar YUV 4:2:0 formats are offered, matching the two cases
		// encodeFrame sizes; any other format gets a warning there and a zero-length frame.
		int[] supportedTypes = {
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
		};
		return supportedTypes;
	}
	
	@Override
	public final boolean prepare(EncoderInput input, Dimensions size) {
		codec = input.codec;
		format = input.format;
		width = input.size.width;
		height = input.size.height;
		
		framebuffer.init(input.size, 0);
		
		// The caller's GL state and clear colour are saved here so the test clears below leave the
		// context as they found it.
		GlState preTest = GlStateUtil.capture(0);
		float[] clearColor = new float[4];
		GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, clearColor, 0);
		// The framebuffer is filled with a non-black colour and glFinish waits for it, so the
		// texture has been written before its graphics-buffer stride is queried.
		NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer.framebuffer);
		GLES20.glClearColor(1, 0.5f, 0.5f, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glFinish();
		
		// The returned stride is not used here.
		NorratiaNative.computeGraphicBufferStride(framebuffer.texture, input.size.width, input.size.height, BoardFilter.getInstance().getPixelFormat());
		// Black replaces the test colour, so a frame encoded before anything is drawn is black.
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GlStateUtil.restore(preTest, false);
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
		
		return true;
	}
	
	@Override
	public final void release() {
		framebuffer.release();
	}
	
	@Override
	public final boolean isReady() {
		return true;
	}
	
	@Override
	public final void signalFrame(){}
	@Override
	public final void signalDrain(){}
	
	@Override
	void start() {
		resetClock();
	}
	
	@Override
	void stop() {
		
	}
	
	@Override
	public final void encodeFrame(LongValue timestamp) {
		int frameSize = 0;
		// Both 4:2:0 layouts need a full luma plane plus chroma totalling half of it: 1280x720
		// gives 921600 + 460800 = 1382400 bytes; the odd-area term adds one byte, so 3x3 gives 13
		// + 1 = 14.
		int actSize = width * height;
		switch (format.getInteger("color-format")) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			frameSize = actSize * 3 / 2 + actSize % 2;
			break;
		default:
			Norratia.NorratiaLog.warn("Video codec input given unsupported color format.");
			break;
		}
		
		// The codec monitor serialises input-buffer access with other code locking the same codec;
		// the 1000-microsecond dequeue timeout drops the frame when no input buffer frees up
		// within 1 ms.
		synchronized (codec) {
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			int inputBufferIndex = codec.dequeueInputBuffer(1000);
			if (inputBufferIndex >= 0) {
				ByteBuffer obuffer = inputBuffers[inputBufferIndex];
				// Orientation selects which offsets and paddings BoardFilter supplies for the
				// copy.
				boolean isVertical = width < height;
				NorratiaNative.copyTextureToBuffer(framebuffer.texture, obuffer, width, height,
														format.getInteger("color-format"),
														BoardFilter.getInstance().getCopyMode(), BoardFilter.getInstance().getPixelFormat(),
														BoardFilter.getInstance().getHorizontalOffset(isVertical), BoardFilter.getInstance().getVerticalOffset(isVertical),
														BoardFilter.getInstance().getLumaOffset(isVertical, width), BoardFilter.getInstance().getLumaPadding(isVertical, width),
														BoardFilter.getInstance().getChromaOffset(isVertical, width), BoardFilter.getInstance().getChromaPadding(isVertical, width));
				// advance yields the time since the first frame in nanoseconds; dividing by 1000
				// gives the microseconds that queueInputBuffer expects.
				long elapsedMicros = advance(timestamp.value);
				codec.queueInputBuffer(inputBufferIndex, 0, frameSize, elapsedMicros / 1000, 1);
			}
		}
	}
}
