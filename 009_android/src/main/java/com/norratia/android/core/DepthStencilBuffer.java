/*
 * Creates GL renderbuffers for depth, and for stencil when asked, at a given size. A request for
 * 24-bit depth first checks the extension string, which is cached for the process. It then draws a
 * test clear on a temporary 16x16 framebuffer with a packed depth24/stencil8 buffer. If that gives
 * no GL error, the packed buffer is used as both depth and stencil. The caller's renderbuffer
 * binding is put back afterwards, and release deletes the handles.
 */
package com.norratia.android.core;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

final class DepthStencilBuffer {
	int depthBuffer;
	int stencilBuffer;
	private static String extensions;
	/**
	 * One array shared by every instance to receive the GL handles from each call.
	 */
	private static int[] scratch = new int[1];

	final void create(Dimensions size, int depthBits, int stencilBits) {
		GLES20.glGenRenderbuffers(1, scratch, 0);
		this.depthBuffer = scratch[0];
		// Saves the current binding so it can be restored at the end of create.
		NorratiaNative.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, scratch, 0);
		int previousRenderbuffer = scratch[0];
		int depthFormat = GLES20.GL_DEPTH_COMPONENT16;
		// Only a request for exactly 24 bits is probed. Any other depth value uses 16-bit.
		if (depthBits == 24) {
			if (extensions == null) {
				extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			}
			boolean supports24 = extensions.contains("GL_OES_depth24");
			if (supports24) {
				// Probe a small packed depth/stencil buffer on a throwaway framebuffer
				GLES20.glGenFramebuffers(1, scratch, 0);
				int testFramebuffer = scratch[0];
				NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, testFramebuffer);
				GLES20.glGenRenderbuffers(1, scratch, 0);
				int testRenderbuffer = scratch[0];
				GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, testRenderbuffer);
				GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES11Ext.GL_DEPTH24_STENCIL8_OES, 16, 16);
				GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, testRenderbuffer);
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
				// Any error from the storage, attach or clear calls marks the packed format as
				// unusable.
				if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
					Norratia.Logger.verbose("Attempt to create 24-bit depth buffer gave error, reverting to 16-bit.");
					supports24 = false;
				}
				scratch[0] = testFramebuffer;
				GLES20.glDeleteFramebuffers(1, scratch, 0);
				scratch[0] = testRenderbuffer;
				GLES20.glDeleteRenderbuffers(1, scratch, 0);
			}
			if (supports24) {
				Norratia.Logger.verbose("Using 24-bit depth buffer.");
				depthFormat = GLES11Ext.GL_DEPTH24_STENCIL8_OES;
			}
		}
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.depthBuffer);
		int width = size.width;
		int height = size.height;
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, depthFormat, width, height);
		if (depthFormat == GLES11Ext.GL_DEPTH24_STENCIL8_OES) {
			// The packed format also holds the stencil bits
			this.stencilBuffer = this.depthBuffer;
		} else if (stencilBits == 8) {
			GLES20.glGenRenderbuffers(1, scratch, 0);
			this.stencilBuffer = scratch[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.stencilBuffer);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, width, height);
		} else {
			// A handle of 0 means no stencil buffer. release treats 0 as nothing to delete.
			this.stencilBuffer = 0;
		}
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, previousRenderbuffer);
	}

	final void release() {
		if (depthBuffer != 0) {
			scratch[0] = depthBuffer;
			GLES20.glDeleteRenderbuffers(1, scratch, 0);
			// A packed buffer shares one handle. Clearing stencilBuffer first stops it being
			// deleted twice.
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
