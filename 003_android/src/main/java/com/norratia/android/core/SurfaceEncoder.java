/*
 * Feeds a MediaCodec through its input Surface: prepare creates an InputSurface from the codec and
 * a sink framebuffer covering the full encode size, frames are drawn while that surface is
 * current, and submitPacket stamps the frame and swaps it into the codec. The waits on the shared
 * frameSync object gate when the input surface is made current and when it is released, so another
 * thread must notify frameSync for them to return. Because binding the input surface changes the
 * current EGL state, callers save that state before and restore it after.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

abstract class SurfaceEncoder extends FrameClock implements VideoInput {
	protected FramebufferTarget sink;
	protected ShaderBlitter owner;
	private MediaCodec codec;
	private EGLDisplay eglDisplay;
	private EGLSurface drawSurface, readSurface;
	private EGLContext eglContext;
	private InputSurface inputSurface;
	private Flag frameSync;
	
	SurfaceEncoder(ShaderBlitter owner, Flag frameSync) {
		this.owner = owner;
		this.frameSync = frameSync;
	}
	
	@Override
	public final int[] getSupportedTypes() {
		int[] supportedTypes = {
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
		};
		return supportedTypes;
	}

	@Override
	public final boolean prepare(CodecPair input, Dimensions size) {
		codec = input.codec;
		Norratia.Logger.verbose("Initializing codec input.  Saving render state.");
		// The state is saved before createInputSurface and restored after it, so the caller's
		// display, surfaces and context are current again on return.
		saveEglState();
		Norratia.Logger.verbose("...done saving render state.");
		
		if (inputSurface != null) {
			Norratia.Logger.warn("Input surface already exists, initialized twice?");
		}
		
		try {
			Norratia.Logger.verbose("Creating video codec input surface.");
			Surface surface = codec.createInputSurface();
			inputSurface = new InputSurface(surface);
			Norratia.Logger.verbose("...done creating video codec input surface.");
		} catch (Exception ex) {
			Norratia.Logger.error("Codec-input initialization exception: " + ex);
			// On failure, release drops any half-created surface, and false tells the caller not
			// to use this input.
			release();
			return false;
		}
		Norratia.Logger.verbose("Restoring render state.");
		restoreEglState();
		Norratia.Logger.verbose("...done restring render state.");
		sink = new FramebufferTarget();
		sink.width = input.size.width;
		sink.height = input.size.height;
		sink.originX = 0;
		sink.originY = 0;
		return true;
	}
	
	@Override
	public final void release() {
		if (inputSurface != null) {
			inputSurface.release();
			inputSurface = null;
		}
	}
	
	protected final void saveEglState() {
		eglDisplay = EGL14.eglGetCurrentDisplay();
		drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		eglContext = EGL14.eglGetCurrentContext();
	}
	
	protected final void restoreEglState() {
		// Nothing is restored when no display was current at save time.
		if ((eglDisplay == EGL14.EGL_NO_DISPLAY)) {
			return;
		}
		
		if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}
	
	protected final boolean awaitAndSubmit() {
		try {
			synchronized (frameSync) {
				frameSync.enabled = true;
				// This blocks until another thread notifies frameSync and then binds the input
				// surface; interruption or any other exception returns false.
				frameSync.wait();	
				inputSurface.makeCurrent();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean awaitAndDrain() {
		try {
			synchronized (frameSync) {
				frameSync.enabled = true;
				frameSync.wait();	
				inputSurface.releaseCurrent();
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	protected final void submitPacket(Timestamp timestamp) {
		long elapsedNanos = advance(timestamp.value);
		// Presentation time and swap run under the codec monitor; swapBuffers is what hands the
		// drawn frame to the codec.
		synchronized (codec) {
			inputSurface.setPresentationTime(elapsedNanos);
			inputSurface.swapBuffers();
		}
	}
	
	@Override
	public final boolean isReady() {
		if (inputSurface != null) return true;
		return false;
	}
	
	@Override
	public final void awaitRender() {
		awaitAndSubmit();
	}
	
	@Override
	public final void awaitCopy() {
		awaitAndDrain();
	}
}
