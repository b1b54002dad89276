/*
 * Owns an offscreen framebuffer with a color texture and an optional depth renderbuffer.
 * initialize creates and clears them at the given size, then restores the framebuffer, active unit
 * and renderbuffer bindings it changed; createTexture is the overridable step that supplies the
 * color texture. release deletes what was created, and the package reads the texture, framebuffer
 * and size fields directly.
 */
package com.norratia.android;

import android.opengl.GLES20;
import com.norratia.android.server.model.Dimensions;

class RenderTarget {
	int texture, framebuffer, width, height, offsetX, offsetY;
	private int depthBuffer;
	/**
	 * One-element array reused for GL queries and name generation; each result is copied out
	 * before the next call overwrites it.
	 */
	private int[] scratchInts = new int[1];

	/**
	 * An incomplete framebuffer or a pending GL error is only logged; initialize still completes.
	 */
	final void initialize(Dimensions renderSize, boolean requiresDepthBuffer) {
		int width = renderSize.width, height = renderSize.height;

		offsetX = offsetY = 0;
		this.width = width;
		this.height = height;

		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratchInts, 0);
		int oldFramebuffer = scratchInts[0];

		GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratchInts, 0);
		int oldActiveTexture = scratchInts[0];

		GLES20.glGenFramebuffers(1, scratchInts, 0);
		framebuffer = scratchInts[0];

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		texture = createTexture(width, height);

		// The base createTexture ends by unbinding, so unit 0 is selected and the new texture
		// bound again here.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);

		int error = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (error != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Norratia.Logger.error("OpenGL framebuffer generation failed\n");
		}

		// The 16-bit depth renderbuffer matches the color size; the previous renderbuffer binding
		// is restored after attaching it.
		if (requiresDepthBuffer) {
			// create depth buffer
			GLES20.glGenRenderbuffers(1, scratchInts, 0);
			depthBuffer = scratchInts[0];

			int[] oldRenderbuffer = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, oldRenderbuffer, 0);

			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
					GLES20.GL_DEPTH_COMPONENT16, width, height);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
					GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
					depthBuffer);
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, oldRenderbuffer[0]);
		}

		// The new framebuffer is still bound, so this clear makes its color opaque black and, with
		// a depth buffer, resets depth too.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		if (requiresDepthBuffer) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
		} else {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		// glGetError also returns an error left pending by earlier GL calls, so the logged code
		// may not come from this method.
		error = GLES20.glGetError();
		if (error != 0) {
			Norratia.Logger.error("Creating framebuffer: glError = " + error);
		}

		GLES20.glActiveTexture(oldActiveTexture);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer);
	}

	/**
	 * Allocates an RGBA unsigned-byte texture of width by height with no initial data, so its
	 * contents start undefined.
	 */
	protected int createTexture(int width, int height) {
		GLES20.glGenTextures(1, scratchInts, 0);
		int texture = scratchInts[0];

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

	
		int[] storedMinTextureFilter = new int[1];
		int[] storedMaxTextureFilter = new int[1];
		int[] storedWrapTextureS = new int[1];
		int[] storedWrapTextureT = new int[1];
		
		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, storedMinTextureFilter, 0);
		
		// A new texture's default min filter uses mipmaps; with only level 0 allocated GLES 2.0
		// treats it as incomplete, so LINEAR is set. Magnification already defaults to LINEAR.
		if (storedMinTextureFilter[0] != GLES20.GL_LINEAR){
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		}
		
		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, storedMaxTextureFilter, 0);
		
		if (storedMaxTextureFilter[0] != GLES20.GL_LINEAR){
			
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}
		
		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, storedWrapTextureS, 0);
		
		// Wrap defaults to REPEAT, which GLES 2.0 rejects for non-power-of-two sizes such as
		// 1280x720, so both axes are clamped.
		if (storedWrapTextureS[0] != GLES20.GL_CLAMP_TO_EDGE){		
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		}
		
		GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, storedWrapTextureT, 0);
		
		if (storedWrapTextureT[0] != GLES20.GL_CLAMP_TO_EDGE){	
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);		
		}
		
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width,
				height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		if (storedWrapTextureT[0] != GLES20.GL_CLAMP_TO_EDGE){		
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_T, storedWrapTextureT[0]);
		}
		
		if (storedWrapTextureS[0] != GLES20.GL_CLAMP_TO_EDGE){		
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_S, storedWrapTextureS[0]);
		}
		
		if (storedMaxTextureFilter[0] != GLES20.GL_LINEAR){
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, storedMaxTextureFilter[0]);
		}
		
		if (storedMinTextureFilter[0] != GLES20.GL_LINEAR){
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, storedMinTextureFilter[0]);
		}

		return texture;
	}

	/**
	 * Zero names are skipped and each name is reset after deletion, so a second release deletes
	 * nothing again.
	 */
	final void release() {
		if (framebuffer != 0) {
			GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
			framebuffer = 0;
		}

		if (depthBuffer != 0) {
			GLES20.glDeleteRenderbuffers(1, new int[] { depthBuffer }, 0);
			depthBuffer = 0;
		}

		if (texture != 0) {
			GLES20.glDeleteTextures(1, new int[] { texture }, 0);
			texture = 0;
		}
	}
}
