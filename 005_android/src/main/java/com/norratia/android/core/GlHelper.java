/*
 * Static GL utilities: surface queries go to one EglQuery chosen once at class load by device
 * support, and saveState/restoreState bracket a drawing pass. saveState records the caller's GL
 * state and sets known defaults, and restoreState later puts back the recorded values using the
 * same snapshot. captureBitmap reads the current surface into a Bitmap.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;

import com.norratia.android.server.model.Dimensions;
import com.norratia.android.device.DeviceSettings;

import java.nio.ByteBuffer;

public final class GlHelper {
	private static EglQuery impl;

	static {
		new Point();
		// The choice is made once, when the class loads, and is used by every later call.
		if (DeviceSettings.getInstance().supportsEgl14()) {
			impl = new Egl14Query();
		} else {
			impl = new Egl10Query();
		}
	}

	static Dimensions getSurfaceSize() {
		return impl.querySize();
	}

	static int getContextId() {
		return impl.queryContextId();
	}

	static SurfaceFormat getConfig() {
		return impl.queryConfig();
	}

	/** The framebuffer currently bound (GL_FRAMEBUFFER_BINDING). */
	static int getFramebufferId() {
		int[] scratch = new int[1];
		NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratch, 0);
		return scratch[0];
	}

	static Bitmap captureBitmap() {
		Dimensions dimensions = getSurfaceSize();
		final int width = dimensions.width;
		final int height = dimensions.height;
		// Four bytes per RGBA pixel; e.g. 1080×1920 needs 8,294,400 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(4 * width * height);
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, pixels);
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		
		// Flip the bitmap vertically.
		Matrix matrix = new Matrix();
		// glReadPixels returns rows from the bottom up, so a vertical flip gives a bitmap the
		// right way up.
		matrix.preScale(1.0f, -1.0f);
		Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, false);
		
		return flipped;
	}

	/**
	 * Must run on a thread with a current GL context; the returned snapshot is meant for
	 * restoreState.
	 */
	static GlStateSnapshot saveState(int targetTextureId) {
		GlStateSnapshot result = new GlStateSnapshot();
		int[] scratch = new int[1];

		NorratiaNative.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratch, 0);
		result.activeTexture = scratch[0];

		// Unit 0 is made active before the binding is read, so the recorded textureBinding is unit
		// 0's and the target texture is bound on unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		NorratiaNative.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, scratch, 0);
		result.textureBinding = scratch[0];

		NorratiaNative.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, scratch, 0);
		result.program = scratch[0];

		NorratiaNative.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING,
				scratch, 0);
		result.elementArrayBufferBinding = scratch[0];

		NorratiaNative.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, scratch, 0);
		result.arrayBufferBinding = scratch[0];

		result.blendEnabled = GLES20.glIsEnabled(GLES20.GL_BLEND);
		// Each capability is recorded and then disabled, so restoreState only needs to turn back
		// on the ones that were enabled.
		if (result.blendEnabled)
			GLES20.glDisable(GLES20.GL_BLEND);

		result.cullFaceEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
		if (result.cullFaceEnabled)
			GLES20.glDisable(GLES20.GL_CULL_FACE);

		result.depthTestEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
		if (result.depthTestEnabled)
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		result.stencilTestEnabled = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST);
		if (result.stencilTestEnabled)
			GLES20.glDisable(GLES20.GL_STENCIL_TEST);

		result.scissorTestEnabled = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
		if (result.scissorTestEnabled)
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

		NorratiaNative.glGetIntegerv(GLES20.GL_DEPTH_FUNC, scratch, 0);
		result.depthFunc = scratch[0];
		if (result.depthFunc != GLES20.GL_LESS)
			GLES20.glDepthFunc(GLES20.GL_LESS);

		// With 0 no texture parameters are read or changed, and the snapshot's filter and wrap
		// fields keep their defaults.
		if (targetTextureId != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTextureId);

			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, scratch, 0);
			result.minFilter = scratch[0];
			// Nearest filtering and clamp-to-edge are forced here; the old values are kept for
			// restoreState.
			if (result.minFilter != GLES20.GL_NEAREST)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, scratch, 0);
			result.magFilter = scratch[0];
			if (result.magFilter != GLES20.GL_NEAREST)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_S, scratch, 0);
			result.wrapS = scratch[0];
			if (result.wrapS != GLES20.GL_CLAMP_TO_EDGE)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_T, scratch, 0);
			result.wrapT = scratch[0];
			if (result.wrapT != GLES20.GL_CLAMP_TO_EDGE)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}

		// Framebuffer
		NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratch, 0);
		result.framebufferBinding = scratch[0];

		// Viewport
		NorratiaNative.glGetIntegerv(GLES20.GL_VIEWPORT, result.viewport, 0);

		return result;
	}

	/**
	 * Texture parameters are applied to whatever texture is bound to GL_TEXTURE_2D at call time,
	 * so the target texture must still be bound when restoreTexParams is true.
	 */
	static void restoreState(GlStateSnapshot state, boolean restoreTexParams) {
		NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, state.framebufferBinding);
		GLES20.glViewport(state.viewport[0], state.viewport[1], state.viewport[2], state.viewport[3]);

		if (restoreTexParams) {
			// Only values that differ from the ones forced by saveState are written back, since
			// the others already hold the right value.
			if (state.wrapT != GLES20.GL_CLAMP_TO_EDGE)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T, state.wrapT);
			if (state.wrapS != GLES20.GL_CLAMP_TO_EDGE)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S, state.wrapS);
			if (state.magFilter != GLES20.GL_NEAREST)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, state.magFilter);
			if (state.minFilter != GLES20.GL_NEAREST)
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, state.minFilter);
		}

		if (state.depthFunc != GLES20.GL_LESS)
			GLES20.glDepthFunc(state.depthFunc);

		// Only re-enables; saveState disabled exactly these capabilities.
		if (state.scissorTestEnabled)
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		if (state.stencilTestEnabled)
			GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		if (state.depthTestEnabled)
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (state.cullFaceEnabled)
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		if (state.blendEnabled)
			GLES20.glEnable(GLES20.GL_BLEND);

		GLES20.glUseProgram(state.program);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, state.elementArrayBufferBinding);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, state.arrayBufferBinding);

		// The texture is rebound while unit 0 is still active, and only then is the old active
		// unit restored, following the order used in saveState.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.textureBinding);
		if (state.activeTexture != GLES20.GL_TEXTURE0)
			GLES20.glActiveTexture(state.activeTexture);
	}
}
