/*
 * Hands EncodedPacket frames to a codec input surface, either on the caller's thread or through an
 * EncoderThread; the thread is used when onConfigured reports a new EGL context. drainVideo
 * records the EGL display, draw and read surfaces and context current on the calling thread, and
 * drainAudio makes those current again. Each step that switches to the input surface through
 * sendFormatsToMuxer is bracketed by these two, so the caller gets its EGL state back.
 * presentFrame turns nanosecond timestamps into presentation times starting at zero for the first
 * frame, and getDuration reports the accumulated time in seconds.
 */
package com.norratia.android;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.norratia.android.core.InputSurface;

final class SurfaceVideoEncoder extends VideoWriter {

    private EGLDisplay eglDisplay;
    private EGLSurface drawSurface;
    private EGLSurface readSurface;
    private EGLContext eglContext;

    private InputSurface encoderInput;
    private EncoderThread renderThread;

    private long lastNanos;
    private long presentationBase;
    private long firstPresentation;
    private boolean useRenderThread;

    SurfaceVideoEncoder() {
        super();
    }

    /**
     * Initialize the encoder input surface.
     */
    @Override
    protected final void onConfigured(final boolean isNewEglContext) {
        // Set once per configuration and read again in onStart, onStop and writeFrame.
        this.useRenderThread = isNewEglContext;
        
        // Save the EGL state that is current now.
        drainVideo();

        // First time setup
        if (!running && encoderInput == null && videoCodec != null) {
            try {
                // Wrap the codec's input surface.
                encoderInput = new InputSurface(videoCodec.createInputSurface());
            } catch (Exception ee) {
                // On failure the codecs are released and encoderInput stays null, so
                // isRecordingActive reports false afterwards.
                System.out.println("Something failed during recorder init: " + ee);
                releaseCodecs();
            }
        } else {
            System.out.println("initCodecInput called an inappropriate time.");
            return;
        }

        // Makes the EGL state recorded at the top of the method current again.
        drainAudio();
    }

    /**
     * Clean up the encoder.
     */
    @Override
    protected final void onRelease() {
        // Releasing the input surface is bracketed by recording and restoring the caller's EGL
        // state. Nulling encoderInput makes a second call do nothing.
        if (encoderInput != null) {
            drainVideo();
            encoderInput.release();
            encoderInput = null;
            drainAudio();
        }
    }

    private void drainVideo() {
        eglDisplay = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        eglContext = EGL14.eglGetCurrentContext();
    }

    private void drainAudio() {
        // With no display recorded there is nothing to restore, so the method returns without
        // touching EGL.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        
        // Make the saved EGL surfaces and context current again.
        if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
            // A failed switch back raises an unchecked exception at this point instead of leaving
            // later GL calls on the wrong surface.
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    @Override
    protected final boolean isRecordingActive() {
    	// Without an input surface, recording counts as inactive whatever the base class reports.
    	if(encoderInput != null) {
    		return super.isRecordingActive();
    	}
    	return false;
    }

    /**
     * Makes the codec input surface current and reports success. If encoderInput is null or
     * makeCurrent throws, the exception is swallowed and false is returned, which makes writeFrame
     * and presentFrame skip the frame.
     */
    final boolean sendFormatsToMuxer() {
        try {
            encoderInput.makeCurrent();
            return true;
        } catch (Exception ee) {
            return false;
        }
    }

    @Override
    protected final void onStart() {
        // Timing restarts on each start: base and first presentation are zero, and lastNanos is
        // now, so the first delta is measured from the start.
        presentationBase = 0;
        firstPresentation = 0;
        lastNanos = System.nanoTime();
        
        // The thread is started before its handler is created and a flush requested; writeFrame
        // then posts packets to it.
        if (useRenderThread) {
            renderThread = new EncoderThread(this);
            renderThread.start();
            renderThread.createHandler();
            renderThread.requestFlush();
        }
    }

    @Override
    protected final void onStop() {
        if (useRenderThread) {
            renderThread.quitSafely();
        }
    }

    @Override
    final boolean writeFrame(final EncodedPacket video, final long nanos) {
        if (useRenderThread) {
            if (video != null && isRecordingActive()) {
                renderThread.sendPacket(video);
                renderThread.sendAudioTimestamp(nanos);
            }
        } else {
            if (video != null && isRecordingActive()) {
                // Records the caller's EGL state, switches to the encoder surface, delivers and
                // presents the frame, then switches back. A failed switch skips delivery but still
                // restores the caller's state.
                drainVideo();
                if (sendFormatsToMuxer()) {
                    this.deliverPacket(video, true);
                    presentFrame(nanos);
                }
                drainAudio();
            }
        }
        // Returns true in every branch, including when the frame was skipped or recording is
        // inactive.
        return true;
    }

    /**
     * Present frame to the encoder and update the
     * internal variables.
     */
    final void presentFrame(final long nanos) {
        // Advance frame
        if (sendFormatsToMuxer()) {
            // Example: lastNanos 1,000,000,000 and nanos 1,033,000,000 give a 33 ms delta. The
            // time sent is the running total minus the first frame's total, so the first frame is
            // stamped zero and the next one 33 ms later.
            long deltaNanos = nanos - lastNanos;
            long presentation = presentationBase + deltaNanos;
            if (firstPresentation == 0) firstPresentation = presentation;
            encoderInput.setPresentationTime(presentation - firstPresentation);
            encoderInput.swapBuffers();
            // Both values advance only when a frame is presented, so the time of a skipped frame
            // is folded into the next delta.
            lastNanos = nanos;
            presentationBase = presentation;
        }            	
    }
    
    @Override
    protected final double getDuration() {
        // Converts nanoseconds to seconds; for example, a presentationBase of 3,500,000,000 gives
        // 3.5.
        return 1e-9 * presentationBase;
    }

    @Override
    protected final void onResume() {
        // Resetting lastNanos after a pause keeps the paused interval out of the next frame's
        // delta.
        if (paused) {
            lastNanos = System.nanoTime();
        }
    }
}
