/*
 * Feeds a MediaCodec through its input surface, wrapped so it can be made current and swapped like
 * an EGL window surface. configure creates that surface and computes a viewport that keeps the
 * capture's aspect ratio. Subclasses then draw into the surface, and queueFrame stamps each frame
 * and swaps it into the codec. Making the codec surface current changes the thread's EGL binding,
 * so callers bracket that work with saveRenderState and restoreRenderState. release ends readiness
 * until configure runs again.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecPair;
import com.norratia.android.core.InputSurface;
import com.norratia.android.core.Timestamp;
import com.norratia.android.core.VideoInput;

abstract class EglInputEncoder extends EncoderTimer
		implements VideoInput {
	protected GlShaderRenderer session;
	/**
	 * Region of the codec frame that receives the captured image; set by configure.
	 */
	protected OffscreenSurface viewport;

	private MediaCodec codec;
	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface drawSurface;
	private EGLSurface readSurface;
	private InputSurface inputSurface;

	EglInputEncoder(GlShaderRenderer session) {
		this.session = session;
	}

	@Override
	public final int[] getColorFormats() {
		return new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};
	}

	@Override
	final boolean isEnabled() {
		return false;
	}

	@Override
	public final boolean configure(CodecPair codecFrame, Dimensions outputSize) {
		codec = codecFrame.codec;

		Norratia.Logger.verbose("Initializing codec input.  Saving render state.");
		// Saving before createInputSurface and restoring after puts back whatever display,
		// surfaces and context were current when configure was called.
		saveRenderState();
		Norratia.Logger.verbose("...done saving render state.");
		if (inputSurface != null) {
			Norratia.Logger.verbose("Input surface already exists, initialized twice?");
		}
		try {
			Norratia.Logger.verbose("Creating video codec input surface.");
			inputSurface = new InputSurface(codec.createInputSurface());
			Norratia.Logger.verbose("...done creating video codec input surface.");
		} catch (Exception e) {
			Norratia.Logger.verbose("Codec-input initialization exception: " + e);
			release();
			return false;
		}
		Norratia.Logger.verbose("Restoring render state.");
		restoreRenderState();
		Norratia.Logger.verbose("...done restring render state.");
		viewport = new OffscreenSurface();
		// Fit the captured image into the codec frame, keeping its aspect ratio
		double captureAspectRatio = (double) codecFrame.size.height
				/ outputSize.height;
		double codecAspectRatio = (double) codecFrame.size.width
				/ outputSize.width;
		// Example: a 1280x720 codec frame for a 1080x1080 output gives ratios 0.667 and 1.185, so
		// the else branch draws 720x720 at offsetX 280; a 720x1280 frame for the same output takes
		// this branch and draws 720x720 at offsetY 280.
		if (captureAspectRatio > codecAspectRatio) {
			viewport.drawWidth = codecFrame.size.width;
			viewport.drawHeight = (int) (codecFrame.size.height
					* codecAspectRatio / captureAspectRatio);
			viewport.offsetX = 0;
			viewport.offsetY = (codecFrame.size.height - viewport.drawHeight) / 2;
		} else {
			viewport.drawWidth = (int) (codecFrame.size.width * captureAspectRatio
					/ codecAspectRatio);
			viewport.drawHeight = codecFrame.size.height;
			viewport.offsetX = (codecFrame.size.width - viewport.drawWidth) / 2;
			viewport.offsetY = 0;
		}
		return true;
	}

	@Override
	public final void release() {
		// Clearing the field makes isReady return false, which stops both encoders from drawing.
		if (inputSurface != null) {
			inputSurface.release();
			inputSurface = null;
		}
	}

	protected final void saveRenderState() {
		eglDisplay = EGL14.eglGetCurrentDisplay();
		drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		eglContext = EGL14.eglGetCurrentContext();
	}

	protected final void restoreRenderState() {
		// When nothing was current at save time, eglGetCurrentDisplay returned EGL_NO_DISPLAY and
		// there is no binding to restore.
		if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
			return;
		}
		if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface,
				eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	/**
	 * Makes the codec input surface current on this thread; any exception is reported as false.
	 */
	protected final boolean trySwapBuffers() {
		try {
			inputSurface.makeCurrent();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Releases the codec input surface from this thread, reporting any exception as false.
	 */
	private boolean tryPresentFrame() {
		try {
			inputSurface.releaseCurrent();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public final boolean isReady() {
		if (inputSurface != null) {
			return true;
		}
		return false;
	}

	@Override
	public final void awaitRender() {
		trySwapBuffers();
	}

	@Override
	public final void awaitCopy() {
		tryPresentFrame();
	}

	@Override
	public final void queueFrame(Timestamp timestamp) {
		if (trySwapBuffers()) {
			long timeNanos = advanceTimer(timestamp.value);

			// Holding the codec's monitor keeps setting the time and swapping together with
			// respect to any other code locking the same codec.
			synchronized (codec) {
				inputSurface.setPresentationTime(timeNanos);
				inputSurface.swapBuffers();
			}
		}
	}
}
