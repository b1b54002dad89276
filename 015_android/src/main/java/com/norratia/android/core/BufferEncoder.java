/*
 * Feeds rendered frames to a MediaCodec that takes raw YUV input buffers rather than a surface.
 * configure records the codec, its format and frame size, sets up an offscreen render target of
 * that size, and has native code measure the target's buffer stride. Subclasses render each frame
 * into that target and then call queueFrame. queueFrame waits on the A/V throttle, copies the
 * texture into a free codec input buffer through native code, and queues it with a time from the
 * inherited clock. It also reports that time to the throttle as video time.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.norratia.android.Norratia;

import java.nio.ByteBuffer;
import com.norratia.android.server.model.Dimensions;

abstract class BufferEncoder extends EncoderClock implements VideoInput {
    private MediaCodec codec;
    GlRenderer context;
    /**
     * Offscreen target that subclasses render each frame into and that queueFrame copies from;
     * configure sizes it to the codec's frames.
     */
    protected RenderTarget framebuffer;
    private MediaFormat format;
    private int height;
    private int width;

    /**
     * The throttle is created here, so sink is never null for buffer encoders and reportTime
     * always reaches it.
     */
    BufferEncoder(GlRenderer context) {
        this.context = context;
        this.framebuffer = new RenderTarget();
        this.sink = new AVSyncThrottle();
    }

    @Override
    public final int[] getColorFormats() {
        // Only planar and semi-planar YUV 4:2:0 are offered, which are the two formats queueFrame
        // can size.
        return new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
    }

    @Override
    public final boolean configure(CodecPair codec, Dimensions size) {
        this.codec = codec.codec;
        this.format = codec.format;
        this.width = codec.size.width;
        this.height = codec.size.height;
        this.framebuffer.setup(codec.size, 0);
        RenderTarget buffer = this.framebuffer;
        Dimensions s = codec.size;
        // Clear the framebuffer once so the native side can measure its buffer stride, then restore the GL state.
        GlStateSnapshot state = GlHelper.saveState(0);
        // The caller's clear color is read here and written back at the end, after the snapshot is
        // restored, so it survives the two clears below.
        float[] clearColor = new float[4];
        GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, clearColor, 0);
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffer.framebuffer);
        GLES20.glClearColor(1.0f, 0.5f, 0.5f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // glFinish makes the clear complete before the texture is handed to the native stride
        // measurement.
        GLES20.glFinish();
        NorratiaNative.computeGraphicBufferStride(buffer.texture, s.width, s.height,
                com.norratia.android.device.DeviceSettings.getInstance().getStrideOption());
        // Clearing to black afterwards leaves the target blank until the first frame is rendered,
        // instead of holding the measurement color.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GlHelper.restoreState(state, false);
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        return true;
    }

    @Override
    public final void release() {
        this.framebuffer.release();
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    void start() {
        reset();
    }

    @Override
    void stop() {
    }

    @Override
    public final void awaitRender() {
    }

    @Override
    public final void awaitCopy() {
    }

    @Override
    public final void queueFrame(Timestamp track) {
        int size = 0;
        switch (this.format.getInteger("color-format")) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                // Bytes in one YUV 4:2:0 frame: a full luma plane plus two quarter-size chroma
                // planes, with one byte added when width*height is odd. For example, 1280x720
                // gives 921600*3/2 = 1382400, and 3x3 gives 27/2 + 1 = 14.
                size = ((this.width * this.height) * 3) / 2 + (this.width * this.height) % 2;
                break;
            // An unsupported format leaves size at 0, but the copy and the queue call below still
            // run.
            default:
                Norratia.Logger.warn("Video codec input given unsupported color format.");
                break;
        }
        // Blocks for as long as the throttle decides, even when no input buffer then turns out to
        // be free.
        this.sink.throttle();
        // Locking the codec serialises this with any other code that synchronizes on the same
        // codec object.
        synchronized (this.codec) {
            ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
            // Waits at most 1000 microseconds for a free input buffer; when none is free the frame
            // is silently dropped.
            int inputBufferIndex = this.codec.dequeueInputBuffer(1000);
            if (inputBufferIndex >= 0) {
                ByteBuffer b = inputBuffers[inputBufferIndex];
                // Whether the frame is portrait selects which device offsets, strides and scaled
                // sizes the native copy receives.
                boolean tall = this.width < this.height;
                NorratiaNative.copyTextureToBuffer(
                        this.framebuffer.texture,
                        b,
                        this.width, this.height,
                        this.format.getInteger("color-format"),
                        com.norratia.android.device.DeviceSettings.getInstance().getDeviceModel(),
                        com.norratia.android.device.DeviceSettings.getInstance().getPlatformName(),
                        com.norratia.android.device.DeviceSettings.getInstance().getOffsetX(tall),
                        com.norratia.android.device.DeviceSettings.getInstance().getOffsetY(tall),
                        com.norratia.android.device.DeviceSettings.getInstance().getStrideX(tall, this.width),
                        com.norratia.android.device.DeviceSettings.getInstance().getStrideY(tall, this.width),
                        com.norratia.android.device.DeviceSettings.getInstance().getScaledWidth(tall, this.width),
                        com.norratia.android.device.DeviceSettings.getInstance().getScaledHeight(tall, this.width));
                long output = computeTimestamp(track.value);
                // MediaCodec presentation times are in microseconds, so the nanosecond clock value
                // is divided by 1000. Every buffer is flagged as a key frame.
                this.codec.queueInputBuffer(inputBufferIndex, 0, size, output / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                // The throttle gets the same time in seconds; for example, 33,000,000 ns becomes
                // 0.033 s.
                this.sink.setVideoTime(((double) output) * 1.0E-9d);
            }
        }
    }
}
