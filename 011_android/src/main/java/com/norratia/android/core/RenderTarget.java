/*
 * Builds an offscreen render target: a framebuffer with a color texture attached and, when depth
 * bits are requested, a depth renderbuffer. setup creates everything and release deletes it.
 * createTexture and deleteTexture are hooks that a subclass overrides to supply a different kind
 * of texture. setup saves and restores the framebuffer binding, the active texture unit and the
 * renderbuffer binding, so the caller's bindings are left as found. ShaderProgram.draw reads the
 * package fields to sample from a target or render into one.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;

class RenderTarget {

	/**
	 * Needs a current GL context; call release before reusing a target, because setup overwrites
	 * the framebuffer, texture and renderbuffer handles.
	 */
	final void setup(FrameData frame, int depthBits) {

		int width = frame.width;
		int height = frame.height;
		offsetX = 0;
		offsetY = 0;
		this.width = width;
		this.height = height;

		//
		// Save the current framebuffer and texture states.
		//

		int savedFramebuffer[] = new int[1];
		NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,
			savedFramebuffer, 0);
		int savedTexture[] = new int[1];
		// GL_ACTIVE_TEXTURE returns the selected texture unit, not a texture name, so only the
		// unit selection is restored at the end.
		NorratiaNative.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, savedTexture, 0);

		//
		// Create an offscreen framebuffer.
		//

		GLES20.glGenFramebuffers(1, scratch, 0);
		framebuffer = scratch[0];
		NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

		//
		// Create a texture to render into.
		//

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Virtual call: EglImageRenderTarget supplies a native texture here, and unit 0 is
		// selected first for either implementation.
		texture = createTexture(width, height);

		//
		// Bind the texture to the framebuffer.
		//

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
			GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);

		//
		// Check framebuffer completeness.
		//

		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// An incomplete framebuffer is only logged; setup carries on and returns normally.
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Norratia.NorratiaLog.warn("OpenGL framebuffer generation failed\n");
		}

		//
		// Create the depth renderbuffer if necessary.
		//

		int depthFormat;
		// Zero means no depth attachment; any other value gets at least a 16-bit depth buffer, and
		// only exactly 24 tries the 24-bit format.
		if (depthBits != 0) {

			GLES20.glGenRenderbuffers(1, scratch, 0);
			renderbuffer = scratch[0];

			int oldRenderbuffer[] = new int[1];
			NorratiaNative
				.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, oldRenderbuffer, 0);

			depthFormat = GLES20.GL_DEPTH_COMPONENT16;
			if (depthBits == 24) {

				if (extensions == null) {
					// Cache the extension string.
					extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
				}
				// The extension string is static, so it is fetched once for all instances, from
				// the context that is current at the first 24-bit request.
				boolean supports24BitDepth = extensions.contains("GL_OES_depth24");

				if (supports24BitDepth) {
					// Run a quick test to see whether a 16x16 24-bit depth
					// buffer can be created and cleared without error. If
					// not, revert to using 16-bit depth.
					int testFramebuffer[] = new int[1];
					GLES20.glGenFramebuffers(1, testFramebuffer, 0);
					NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
						testFramebuffer[0]);
					int testRenderBuffer[] = new int[1];
					GLES20.glGenRenderbuffers(1, testRenderBuffer, 0);
					GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,
						testRenderBuffer[0]);
					GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
						35056 /* GL_DEPTH24_STENCIL8_OES */, 16, 16);
					GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
						GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
						testRenderBuffer[0]);
					// An error from the allocation, the attachment or this clear is caught by the
					// single glGetError check below.
					GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
					if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
						Norratia.NorratiaLog
							.info("Attempt to create 24-bit depth buffer gave error, reverting to 16-bit.");
						supports24BitDepth = false;
					}
					GLES20.glDeleteFramebuffers(1, testFramebuffer, 0);
					GLES20.glDeleteRenderbuffers(1, testRenderBuffer, 0);
				}

				if (supports24BitDepth) {
					depthFormat = 35056 /* GL_DEPTH24_STENCIL8_OES */;
					Norratia.NorratiaLog.info("Using 24-bit depth buffer.");

				}
			}

			// The test bound its own framebuffer and then deleted it, so the real framebuffer must
			// be bound again before the depth attachment is added.
			NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, depthFormat,
				width, height);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);

			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, oldRenderbuffer[0]);
		}

		//
		// Clear error flag if one was set.
		//

		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
			Norratia.NorratiaLog.warn("Creating framebuffer: " + "glError = "
				+ error);

		//
		// Clear the new buffers.
		//

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The new framebuffer is still bound, so this fills it with opaque black and, when depth
		// exists, with the current clear depth.
		if (depthBits != 0)
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);
		else
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		//
		// Restore bindings.
		//

		GLES20.glActiveTexture(savedTexture[0]);
		NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
			savedFramebuffer[0]);
	}

	/**
	 * Each handle is deleted only if nonzero and is then zeroed, so a repeated release does
	 * nothing more. The texture goes through deleteTexture so that a subclass frees its own kind.
	 */
	final void release() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		if (framebuffer != 0) {
			int[] buffers = { framebuffer };
			GLES20.glDeleteFramebuffers(1, buffers, 0);
			framebuffer = 0;
		}
		if (renderbuffer != 0) {
			int[] buffers = { renderbuffer };
			GLES20.glDeleteRenderbuffers(1, buffers, 0);
			renderbuffer = 0;
		}
		if (texture != 0) {
			deleteTexture(texture);
			texture = 0;
		}
	}

	/**
	 * Default texture hook: returns an RGBA 8-bit texture with linear filtering and edge clamping,
	 * allocated with no initial pixel data.
	 */
	protected int createTexture(int width, int height) {
		GLES20.glGenTextures(1, scratch, 0);
		int texid = scratch[0];

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texid);

		int saved_gl_texture_mag_filter[] = new int[1];
		int saved_gl_texture_min_filter[] = new int[1];
		int saved_gl_texture_wrap_s[] = new int[1];
		int saved_gl_texture_wrap_t[] = new int[1];

		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_MIN_FILTER, saved_gl_texture_min_filter, 0);
		// A parameter is set only when it differs from the value read back, and the same
		// comparison later decides which values are written again after unbinding.
		if (saved_gl_texture_min_filter[0] != GLES20.GL_LINEAR) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		}

		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_MAG_FILTER, saved_gl_texture_mag_filter, 0);
		if (saved_gl_texture_mag_filter[0] != GLES20.GL_LINEAR) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}

		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_WRAP_S, saved_gl_texture_wrap_s, 0);
		if (saved_gl_texture_wrap_s[0] != GLES20.GL_CLAMP_TO_EDGE) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		}

		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_WRAP_T, saved_gl_texture_wrap_t, 0);
		if (saved_gl_texture_wrap_t[0] != GLES20.GL_CLAMP_TO_EDGE) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}

		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width,
			height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		// Reset state.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		if (saved_gl_texture_wrap_t[0] != GLES20.GL_CLAMP_TO_EDGE) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_T, saved_gl_texture_wrap_t[0]);
		}

		if (saved_gl_texture_wrap_s[0] != GLES20.GL_CLAMP_TO_EDGE) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_S, saved_gl_texture_wrap_s[0]);
		}

		if (saved_gl_texture_mag_filter[0] != GLES20.GL_LINEAR) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, saved_gl_texture_mag_filter[0]);
		}

		if (saved_gl_texture_min_filter[0] != GLES20.GL_LINEAR) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, saved_gl_texture_min_filter[0]);
		}

		return texid;
	}

	protected void deleteTexture(int texid) {
		GLES20.glDeleteTextures(1, new int[] { texid }, 0);
	}

	/**
	 * Zero handles mean nothing is allocated; ShaderProgram.draw reads framebuffer, texture, width
	 * and height.
	 */
	int framebuffer;
	int texture;
	int width;
	int height;
	int offsetX;
	int offsetY;

	private int renderbuffer;
	private int[] scratch = new int[1];
	private static String extensions;
}
