package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecPair;
import com.norratia.android.core.GlStateSnapshot;
import com.norratia.android.core.Timestamp;
import com.norratia.android.core.VideoInput;

/**
 * Encoder implementation that draws each frame into an offscreen surface and copies
 * it into the input buffers of a {@link MediaCodec}.
 */
abstract class MediaCodecEncoder extends EncoderTimer implements VideoInput {
    // Common fields that are set during configure().
    private MediaCodec codec;
    private MediaFormat format;
    private int width;
    private int height;

    // Offscreen surface that frames are drawn into before being copied to the codec.
    protected EglImageSurface offscreen;

    // Draws source frames into the offscreen surface.
    GlShaderRenderer renderer;

    private static boolean quirkBoard;
    private static boolean boardChecked;
    private static boolean quirksChecked = false;
    private static int quirkFlags = 0;

    MediaCodecEncoder(GlShaderRenderer mRenderer) {
        renderer = mRenderer;
        offscreen = new EglImageSurface();
    }

    @Override
    public final boolean configure(CodecPair codecFrame, Dimensions offscreenSize){
        codec = codecFrame.codec;
        format = codecFrame.format;
        width = codecFrame.size.width;
        height = codecFrame.size.height;

        offscreen.setup(codecFrame.size, offscreenSize, false);

        // Clear the offscreen surface to a known color and let the native code compute
        // the stride of its graphic buffer; the previous GL state is restored afterwards.
        GlStateSnapshot oldState = FrameCaptureTarget.saveGLState(0);
        float oldClearColor[] = new float[4];
        GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, oldClearColor, 0);

        // Render to offscreen
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreen.framebufferId);

        GLES20.glClearColor(1.0f, 0.5f, 0.5f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glFinish();

        NorratiaNative.computeGraphicBufferStride(offscreen.textureId, codecFrame.size.width, codecFrame.size.height, isQuirkBoard());;

        // ...and then restore
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        FrameCaptureTarget.restoreGLState(oldState, false);
        GLES20.glClearColor(oldClearColor[0], oldClearColor[1], oldClearColor[2], oldClearColor[3]);

        return true;
    }

    @Override
    final public int[] getColorFormats() {
        return new int[]{
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        };
    }

    @Override
    public final void release() {
        // Delete the offscreen bits.
        offscreen.release();
    }

    @Override
    public final void awaitRender() {
        // no-op
    }

    @Override
    public final void awaitCopy() {
        // no-op
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    final boolean isEnabled() {
        return true;
    }

    @Override
    void start() {
        resetTimer();
    }

    @Override
    void stop() {}

    // Returns true if this device's board is one that the native copy code treats
    // specially; checked once.
    static boolean isQuirkBoard() {
        if (!boardChecked) {
            String b = Norratia.getBoard();
            // The board name is looked up once and cached in statics; later calls reuse the cached
            // result.
            quirkBoard = b.equals("occam") || b.equals("mako") || b.equals("hammerhead") || b.equals("manta") || b.equals("mantaray");
            boardChecked = true;
        }
        return quirkBoard;
    }

    @Override
    final public void queueFrame(Timestamp timestamp) {
        int size = 0;
        switch(format.getInteger(MediaFormat.KEY_COLOR_FORMAT)){
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // I420
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // NV12
                int pixels = width * height;
                // YUV 4:2:0 uses 1.5 bytes per pixel. Example: 1280x720 gives 921600 pixels and
                // 1382400 bytes; an odd pixel count adds one byte.
                size = pixels * 3 / 2 + pixels % 2;
                break;
            default:
                // With an unknown color format the size stays 0, yet a buffer is still copied and
                // queued.
                Norratia.Logger.verbose("Video codec input given unsupported color format.");
                break;
        }

        // Locked on the codec so frame copies from different threads do not interleave on its
        // buffers.
        synchronized(codec)
        {
            ByteBuffer[] input = codec.getInputBuffers();
            // Waits at most 1000 microseconds for an input buffer; with none free the frame is
            // dropped and the timer is not advanced.
            int i = codec.dequeueInputBuffer(1000);
            if (i >= 0)
            {
                ByteBuffer inBuffer = input[i];

                // Extra flags for the native copy on some boards; determined once.
                if (!quirksChecked) {
                    String board = Norratia.getBoard();
                    if (board.equals("grouper") || board.equals("tilapia")) {
                        quirkFlags |= 1;
                    }
                    quirksChecked = true;
                }

                NorratiaNative.copyTextureToBuffer(offscreen.textureId, inBuffer, width, height, format.getInteger(MediaFormat.KEY_COLOR_FORMAT), isQuirkBoard(), quirkFlags);

                // advanceTimer returns nanoseconds, and the codec takes presentation time in
                // microseconds.
                long presentTimeUs = advanceTimer(timestamp.value) / 1000;
                codec.queueInputBuffer(i, 0, size, presentTimeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
        }
    }
}
