package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Feeds rendered GL frames into a codec's input surface, saving and restoring the caller's EGL
 * state around surface work.
 */
abstract class AbstractCodecInput extends EncoderBase implements InputHandler {

	// Codec input surface that frames are rendered into.
	private InputSurface inputSurface;

	protected RenderTarget frameInfo;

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
	public final int[] getConfigAttributes() {
		// Asks the codec for surface input rather than byte buffers.
		int[] configAttribs = new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface };
		return configAttribs;
	}

	@Override
	public final boolean initialize(CodecSetup setup, FrameTime timeBase) {
		codec = setup.codec;
		Norratia.Log.v("Initializing codec input.  Saving render state.");
		// Creating the input surface can change the current EGL binding, so the caller's state is
		// saved first and restored afterwards.
		saveRenderState();
		Norratia.Log.v("...done saving render state.");
		if (inputSurface != null) {
			Norratia.Log.w("Input surface already exists, initialized twice?");
		}

		try {
			Norratia.Log.v("Creating video codec input surface.");
			inputSurface = new InputSurface(codec.createInputSurface());
			Norratia.Log.v("...done creating video codec input surface.");
		} catch (Exception e) {
			Norratia.Log.e("Codec-input initialization exception: " + e);
			// On failure, any existing input surface is torn down so isReady reports false.
			release();
			return false;
		}

		Norratia.Log.v("Restoring render state.");
		restoreRenderState();
		Norratia.Log.v("...done restring render state.");

		frameInfo = new RenderTarget();

		// Frames are rendered to cover the whole encoder size starting at the origin.
		frameInfo.width = setup.size.width;
		frameInfo.height = setup.size.height;
		frameInfo.offsetX = 0;
		frameInfo.offsetY = 0;

		return true;
	}

	@Override
	public final void release() {
		if (inputSurface != null) {
			// Each surface operation sets the flag and then blocks until another thread calls
			// notify on the same signal; without that partner this call never returns.
			synchronized (signal) {
				signal.signaled = true;

				try {
					signal.wait();

				} catch (InterruptedException e) {

					e.printStackTrace();
				}

				inputSurface.release();
			}
			// Cleared even if the wait was interrupted, so a repeated release does nothing.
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
		// With no display current there was no state to restore, and eglMakeCurrent would fail.
		if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
			return;
		}

		if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	/**
	 * Returns false if the wait is interrupted or the surface cannot be made current.
	 */
	protected final boolean makeSurfaceCurrent() {
		try {
			
			   System.out.println("rightbefore sunc makeSurfaceCurrent " + signal);
			
			synchronized (signal) {
				
				signal.signaled = true;
				
				signal.wait();
				
				inputSurface.makeCurrent();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private boolean swapBuffers() {
		try {
			synchronized (signal) {
				signal.signaled = true;
				signal.wait();
				inputSurface.swapBuffers();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	protected final void presentFrame(TimestampHolder timestamp) {
		// The frame's timestamp is converted to the codec's time base before being attached to the
		// frame.
		final long offsetTimestampNs = convertTimestamp(timestamp.timestamp);

		// Locks on the codec so publishing does not interleave with other threads using the same
		// codec.
		synchronized (this.codec) {
			inputSurface.setPresentationTime(offsetTimestampNs);
			inputSurface.publish();
		}
	}

	@Override
	public final boolean isReady() {
		return inputSurface != null;
	}

	@Override
	public final void start() {
		makeSurfaceCurrent();
	}

	@Override
	public final void stop() {
		swapBuffers();
	}

}
