package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

/**
 * Owns the depth and, when asked for, stencil renderbuffers; the two names may be the same
 * renderbuffer.
 */
final class DepthBuffer {
	// Combined 24-bit depth / 8-bit stencil format from GL_OES_packed_depth_stencil.
	private static final int GL_DEPTH24_STENCIL8_OES = 35056;

	private static String extensions = null;
	/**
	 * Shared scratch array and cached extension string, so calls must stay on the single GL
	 * thread.
	 */
	private static int[] scratch = new int[1];

	int depthRenderbuffer;
	int stencilRenderbuffer;

	final void allocate(Dimensions dimensions, int desiredDepthBits,
			int desiredStencilBits) {
		// Generate the depth renderbuffer name.
		GLES20.glGenRenderbuffers(1, scratch, 0);
		depthRenderbuffer = scratch[0];

		// Store previous render buffer.
		NorratiaNative.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, scratch, 0);
		int previousRenderBuffer = scratch[0];

		// Create depth buffer.
		int depthBufferType = GLES20.GL_DEPTH_COMPONENT16;
		// 24 bits is used only when the extensions are present; otherwise 16-bit depth is kept.
		if (desiredDepthBits == 24) {
			if (extensions == null) {
				extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			}
			if (extensions.contains("GL_OES_depth24")
					&& extensions.contains("GL_OES_packed_depth_stencil")) {
				Norratia.Logger.verbose("Using 24-bit depth buffer.");
				depthBufferType = GL_DEPTH24_STENCIL8_OES;
			}
		}

		// Binding changes GL state, so the previous binding saved above is put back at the end.
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, depthBufferType,
				dimensions.width, dimensions.height);

		// Create stencil buffer.
		if (depthBufferType == GL_DEPTH24_STENCIL8_OES) {
			// Piggy-back
			stencilRenderbuffer = depthRenderbuffer;
		} else if (desiredStencilBits == 8) {
			GLES20.glGenRenderbuffers(1, scratch, 0);
			stencilRenderbuffer = scratch[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,
					stencilRenderbuffer);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
					GLES20.GL_STENCIL_INDEX8, dimensions.width,
					dimensions.height);
		} else {
			stencilRenderbuffer = 0;
		}

		// Restore previous render buffer.
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, previousRenderBuffer);
	}

	final void release() {
		// Delete depth buffer.
		if (depthRenderbuffer != 0) {
			scratch[0] = depthRenderbuffer;
			GLES20.glDeleteRenderbuffers(1, scratch, 0);

			// When stencil shares the depth renderbuffer, clear it so the shared name is not
			// deleted twice.
			if (stencilRenderbuffer == depthRenderbuffer)
				stencilRenderbuffer = 0;

			depthRenderbuffer = 0;
		}

		// Delete stencil buffer.
		if (stencilRenderbuffer != 0) {
			scratch[0] = stencilRenderbuffer;
			GLES20.glDeleteRenderbuffers(1, scratch, 0);

			stencilRenderbuffer = 0;
		}
	}
}
