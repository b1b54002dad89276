/*
 * Base for encoders whose codec reads frames from an EGL input surface instead of byte buffers.
 * configure creates that surface from the codec while keeping the caller's EGL binding intact, and
 * sizes frameData to the codec's frames. Before drawing, a subclass calls flushThread, which
 * blocks until another thread notifies the shared signal and then makes the codec surface current.
 * submitFrame then stamps the frame and swaps it to the codec. saveRenderState and
 * restoreRenderState share the saved display, surfaces and context, so a restore always reapplies
 * the most recent save.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

abstract class EglCodecInput extends EncoderClock implements VideoInput {
    private MediaCodec codec;
    protected GlRenderer context;
    private EGLContext eglContext;
    private EGLDisplay display;
    protected RenderTarget frameData;
    private InputSurface inputSurface;
    private EGLSurface readSurface;
    private EGLSurface drawSurface;
    /**
     * Monitor for the handshake with another thread: enabled is set before each wait, and the
     * waiting call resumes only when that thread notifies this object.
     */
    private Flag signal;

    EglCodecInput(GlRenderer context, Flag signal) {
        this.context = context;
        this.signal = signal;
    }

    @Override
    public final int[] getColorFormats() {
        return new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};
    }

    @Override
    public final boolean configure(CodecPair codec, Dimensions size) {
        this.codec = codec.codec;
        Norratia.Logger.info("Initializing codec input.  Saving render state.");
        // The caller's EGL binding is captured first so it can be made current again once the
        // input surface exists.
        saveRenderState();
        Norratia.Logger.info("...done saving render state.");
        if (this.inputSurface != null) {
            Norratia.Logger.warn("Input surface already exists, initialized twice?");
        }
        try {
            Norratia.Logger.info("Creating video codec input surface.");
            this.inputSurface = new InputSurface(this.codec.createInputSurface());
            Norratia.Logger.info("...done creating video codec input surface.");
        } catch (Exception e) {
            Norratia.Logger.error("Codec-input initialization exception: " + e);
            // release() drops any input surface left from an earlier configure, so isReady()
            // returns false after a failure.
            release();
            return false;
        }
        Norratia.Logger.info("Restoring render state.");
        restoreRenderState();
        Norratia.Logger.info("...done restring render state.");
        // frameData holds only the codec's size and a zero crop; subclasses pass it to the
        // renderer as the destination.
        this.frameData = new RenderTarget();
        this.frameData.width = codec.size.width;
        this.frameData.height = codec.size.height;
        this.frameData.cropX = 0;
        this.frameData.cropY = 0;
        return true;
    }

    @Override
    public final boolean isReady() {
        if (this.inputSurface != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void release() {
        if (this.inputSurface != null) {
            this.inputSurface.release();
            this.inputSurface = null;
        }
    }

    protected final void saveRenderState() {
        this.display = EGL14.eglGetCurrentDisplay();
        this.drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        this.readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        this.eglContext = EGL14.eglGetCurrentContext();
    }

    protected final void restoreRenderState() {
        // If nothing was current at save time, the display is EGL_NO_DISPLAY and no binding is
        // restored. A failed eglMakeCurrent throws.
        if (this.display != EGL14.EGL_NO_DISPLAY) {
            if (!EGL14.eglMakeCurrent(this.display, this.drawSurface, this.readSurface, this.eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
            return;
        }
    }

    /**
     * Returns false, after printing the stack, if the wait is interrupted or makeCurrent throws,
     * including when no input surface exists; callers skip drawing in that case.
     */
    protected final boolean flushThread() {
        try {
            synchronized (this.signal) {
                this.signal.enabled = true;
                this.signal.wait();
                this.inputSurface.makeCurrent();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same handshake as flushThread, but afterwards it releases the codec surface from this
     * thread; failures return false without logging.
     */
    private boolean drainThread() {
        try {
            synchronized (this.signal) {
                this.signal.enabled = true;
                this.signal.wait();
                this.inputSurface.releaseCurrent();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected final long submitFrame(Timestamp track) {
        // The clock value is in nanoseconds relative to the first frame. The codec lock keeps
        // setting the time and swapping together, against other code that locks the same codec.
        long output = computeTimestamp(track.value);
        synchronized (this.codec) {
            this.inputSurface.setPresentationTime(output);
            this.inputSurface.swapBuffers();
        }
        return output;
    }

    @Override
    public final void awaitRender() {
        flushThread();
    }

    @Override
    public final void awaitCopy() {
        drainThread();
    }
}
