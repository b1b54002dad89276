/*
 * Feeds video frames to a MediaCodec through an EGL input surface instead of byte buffers.
 * configure creates the codec's input surface while saving and then restoring whatever EGL
 * display, surfaces and context were current, and sets a destination region covering the whole
 * codec frame. Making the surface current, releasing it from the thread and releasing it entirely
 * all follow the same handshake on the shared SyncSignal: set the flag, then wait on its monitor
 * until another thread notifies it. presentFrame stamps a frame with a time from the inherited
 * timer and swaps buffers while holding the codec's lock.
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

abstract class AbstractCodecInput extends EncoderTimer implements VideoInput {

	// Codec input surface that frames are rendered into.
	private InputSurface inputSurface;

	/**
	 * Stays null until configure succeeds; subclasses draw into it.
	 */
	protected OffscreenSurface frameInfo;

	// Variables that save off the rendering state before setting this surface
	// as active for the codec, so the state can be restored afterwards.
	private EGLDisplay eglDisplay;
	private EGLSurface drawSurface;
	private EGLSurface readSurface;
	private EGLContext eglContext;

	protected GlShaderRenderer config;

	private MediaCodec codec;
	
  // set and waited on before the input surface is used
	private SyncSignal signal;

	AbstractCodecInput(GlShaderRenderer config, SyncSignal signal) {
		super();
		this.config = config;
		this.signal = signal;

	}

	@Override
	public final int[] getColorFormats() {
		// The surface format alone makes the codec take frames from createInputSurface rather than
		// from queued buffers.
		int[] configAttribs = new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface };
		return configAttribs;
	}

	@Override
	public final boolean configure(CodecPair setup, Dimensions timeBase) {
		// presentFrame locks on this field, so configure must run before any frame is presented.
		codec = setup.codec;
		Norratia.Logger.verbose("Initializing codec input.  Saving render state.");
		// Saving before the surface is created and restoring after means the caller's EGL bindings
		// are current again when configure returns.
		saveRenderState();
		Norratia.Logger.verbose("...done saving render state.");
		if (inputSurface != null) {
			Norratia.Logger.warn("Input surface already exists, initialized twice?");
		}

		try {
			Norratia.Logger.verbose("Creating video codec input surface.");
			inputSurface = new InputSurface(codec.createInputSurface());
			Norratia.Logger.verbose("...done creating video codec input surface.");
		} catch (Exception e) {
			Norratia.Logger.error("Codec-input initialization exception: " + e);
			// release() only acts when a surface exists, so a failed first configure returns false
			// with isReady still false.
			release();
			return false;
		}

		Norratia.Logger.verbose("Restoring render state.");
		restoreRenderState();
		Norratia.Logger.verbose("...done restring render state.");

		// A 1280x720 codec gives a 1280x720 draw area at (0,0).
		frameInfo = new OffscreenSurface();

		frameInfo.drawWidth = setup.size.width;
		frameInfo.drawHeight = setup.size.height;
		frameInfo.offsetX = 0;
		frameInfo.offsetY = 0;

		return true;
	}

	@Override
	public final void release() {
		if (inputSurface != null) {
			// Blocks until notified; an interrupt is only printed, and the surface is still
			// released. Clearing the field afterwards makes isReady false.
			synchronized (signal) {
				signal.signaled = true;

				try {
					signal.wait();

				} catch (InterruptedException e) {

					e.printStackTrace();
				}

				inputSurface.release();
			}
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
		// Nothing was current when the state was saved, so eglMakeCurrent is not called.
		if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
			return;
		}

		if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	protected final boolean makeSurfaceCurrent() {
		try {
			
			   System.out.println("rightbefore sunc makeSurfaceCurrent " + signal);
			
			synchronized (signal) {
				
				signal.signaled = true;
				
				// The surface becomes current only after notification; any exception, including a
				// null surface, yields false.
				signal.wait();
				
				inputSurface.makeCurrent();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Despite its name, after the handshake this releases the surface from the current thread;
	 * exceptions are swallowed as false.
	 */
	private boolean swapBuffers() {
		try {
			synchronized (signal) {
				signal.signaled = true;
				signal.wait();
				inputSurface.releaseCurrent();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	protected final void presentFrame(Timestamp timestamp) {
		final long offsetTimestampNs = advanceTimer(timestamp.value);

		// Setting the presentation time and swapping happen together under the codec's lock, so
		// other code locking that codec cannot run between them.
		synchronized (this.codec) {
			inputSurface.setPresentationTime(offsetTimestampNs);
			inputSurface.swapBuffers();
		}
	}

	@Override
	public final boolean isReady() {
		return inputSurface != null;
	}

	@Override
	final boolean isEnabled() {
		return false;
	}

	@Override
	public final void awaitRender() {
		// The boolean from the handshake is dropped.
		makeSurfaceCurrent();
	}

	@Override
	public final void awaitCopy() {
		swapBuffers();
	}

}
