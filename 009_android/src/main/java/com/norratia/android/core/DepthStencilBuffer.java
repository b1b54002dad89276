package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

/**
 * Creates depth and optional stencil renderbuffers sized to a surface, restoring the previous
 * renderbuffer binding afterwards.
 */
final class DepthStencilBuffer {
	int depthBuffer;
	int stencilBuffer;
	/**
	 * Extension string cached once for all instances; a GL context must be current when it is
	 * first read.
	 */
	private static String extensions;
	/**
	 * Shared scratch array, so calls are not safe from several threads at once.
	 */
	private static int[] scratch = new int[1];

	final void create(Dimensions size, int depthBits, int stencilBits) {
		GLES20.glGenRenderbuffers(1, scratch, 0);
		this.depthBuffer = scratch[0];
		// GL_RENDERBUFFER_BINDING
		NorratiaNative.glGetIntegerv(36007, scratch, 0);
		int previousRenderbuffer = scratch[0];
		// GL_DEPTH_COMPONENT16
		int depthFormat = 33189;
		// A 24-bit request uses the packed depth/stencil format only if the extension is listed
		// and a 16×16 test allocation raises no GL error.
		if (depthBits == 24) {
			if (extensions == null) {
				// GL_EXTENSIONS
				extensions = GLES20.glGetString(7939);
			}
			boolean supports24 = extensions.contains("GL_OES_depth24");
			if (supports24) {
				// Probe a small packed depth/stencil buffer on a throwaway framebuffer
				GLES20.glGenFramebuffers(1, scratch, 0);
				int testFramebuffer = scratch[0];
				NorratiaNative.glBindFramebuffer(36160, testFramebuffer);
				GLES20.glGenRenderbuffers(1, scratch, 0);
				int testRenderbuffer = scratch[0];
				GLES20.glBindRenderbuffer(36161, testRenderbuffer);
				GLES20.glRenderbufferStorage(36161, 35056, 16, 16);
				GLES20.glFramebufferRenderbuffer(36160, 36096, 36161, testRenderbuffer);
				// Clearing the depth bit on the test framebuffer forces the storage into use so an
				// unsupported format shows up in glGetError.
				GLES20.glClear(256);
				if (GLES20.glGetError() != 0) {
					Norratia.Logger.verbose("Attempt to create 24-bit depth buffer gave error, reverting to 16-bit.");
					supports24 = false;
				}
				// The test framebuffer stays bound after deletion, which returns the framebuffer
				// binding to zero.
				scratch[0] = testFramebuffer;
				GLES20.glDeleteFramebuffers(1, scratch, 0);
				scratch[0] = testRenderbuffer;
				GLES20.glDeleteRenderbuffers(1, scratch, 0);
			}
			if (supports24) {
				Norratia.Logger.verbose("Using 24-bit depth buffer.");
				// GL_DEPTH24_STENCIL8_OES
				depthFormat = 35056;
			}
		}
		GLES20.glBindRenderbuffer(36161, this.depthBuffer);
		int width = size.width;
		int height = size.height;
		GLES20.glRenderbufferStorage(36161, depthFormat, width, height);
		if (depthFormat == 35056) {
			// The packed format also holds the stencil bits
			this.stencilBuffer = this.depthBuffer;
		} else if (stencilBits == 8) {
			GLES20.glGenRenderbuffers(1, scratch, 0);
			this.stencilBuffer = scratch[0];
			GLES20.glBindRenderbuffer(36161, this.stencilBuffer);
			// GL_STENCIL_INDEX8
			GLES20.glRenderbufferStorage(36161, 36168, width, height);
		} else {
			this.stencilBuffer = 0;
		}
		GLES20.glBindRenderbuffer(36161, previousRenderbuffer);
	}

	final void release() {
		if (depthBuffer != 0) {
			scratch[0] = depthBuffer;
			GLES20.glDeleteRenderbuffers(1, scratch, 0);
			// Shared packed buffer: clear the stencil id so the second delete below is skipped.
			if (stencilBuffer == depthBuffer) {
				stencilBuffer = 0;
			}
			depthBuffer = 0;
		}
		if (stencilBuffer != 0) {
			scratch[0] = stencilBuffer;
			GLES20.glDeleteRenderbuffers(1, scratch, 0);
			stencilBuffer = 0;
		}
	}
}
