/*
 * Wraps EGL surface queries and raw GLES 2.0 state so other drawing can run in the app's GL
 * context without disturbing it. A SurfaceInfoProvider backend answers the size, hash and format
 * queries. saveGlState records the current bindings, capabilities and texture parameters and
 * forces known values. restoreGlState puts them back in roughly reverse order, so the two must be
 * called as a pair on the GL thread with the same snapshot. captureScreenshot reads the bound
 * framebuffer into an upright Bitmap.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.norratia.android.device.DeviceSettings;

import java.nio.ByteBuffer;
import com.norratia.android.server.model.Dimensions;

/**
* Class for interfacing with the low level OpenGL state machine (GL_ES20), as
* well as a unified interface for OpenGL context interrogation
*/
public final class GlStateHelper {

	private static SurfaceInfoProvider backend;

	static {
		// Picked once when the class is initialized, from DeviceSettings; every later query goes
		// to the same backend.
		if (DeviceSettings.getInstance().supportsEgl14()) {
			backend = new Egl14SurfaceInfo();
		} else {
			backend = new Egl10SurfaceInfo();
		}
	}

	static Dimensions getBackendState() {
		return backend.getSurfaceSize();
	}

	static int getBackendTextureCount() {
		return backend.getContextHash();
	}

	static SurfaceFormat getBackendRenderer() {
		return backend.getSurfaceFormat();
	}

	static Bitmap captureScreenshot() {
		int width, height;
		Dimensions size = getBackendState();
		width = size.width;
		height = size.height;

		// Four bytes per pixel for RGBA; e.g. a 1280x720 surface needs 1280 * 720 * 4 = 3,686,400
		// bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		// Reads from whatever framebuffer is bound at call time, so this must run on the GL thread
		// with the context current.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buffer);
		// glReadPixels returns rows starting from the bottom of the image, so scaling y by -1
		// makes the copy upright; the unflipped bitmap is replaced by the new one.
		Matrix flip = new Matrix();
		flip.preScale(1.0f, -1.0f);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
		return bitmap;
	}

	static GlStateSnapshot saveGlState(int textureToBind) {
		GlStateSnapshot snapshot = new GlStateSnapshot();

		// Get the current software state.
		int[] tmp = new int[1];

		// The active unit is saved and then switched to unit 0, so the textureBinding read below
		// and any bind made here refer to texture unit 0.
		NorratiaNative.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, tmp, 0);
		snapshot.activeTexture = tmp[0];
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		NorratiaNative.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, tmp, 0);
		snapshot.textureBinding = tmp[0];

		NorratiaNative.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, tmp, 0);
		snapshot.program = tmp[0];

		NorratiaNative.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, tmp, 0);
		snapshot.elementArrayBufferBinding = tmp[0];

		NorratiaNative.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, tmp, 0);
		snapshot.arrayBufferBinding = tmp[0];

		// Save capability states that will need to be disabled.
		snapshot.blendEnabled = GLES20.glIsEnabled(GLES20.GL_BLEND);
		// Each capability is turned off only if it was on, and the saved flag tells restoreGlState
		// whether to turn it back on.
		if (snapshot.blendEnabled) GLES20.glDisable(GLES20.GL_BLEND);

		snapshot.cullFaceEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
		if (snapshot.cullFaceEnabled) GLES20.glDisable(GLES20.GL_CULL_FACE);

		snapshot.depthTestEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
		if (snapshot.depthTestEnabled) GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		snapshot.stencilTestEnabled = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST);
		if (snapshot.stencilTestEnabled) GLES20.glDisable(GLES20.GL_STENCIL_TEST);

		snapshot.scissorTestEnabled = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
		if (snapshot.scissorTestEnabled) GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

		// Save capabilities states that don't have default values.
		NorratiaNative.glGetIntegerv(GLES20.GL_DEPTH_FUNC, tmp, 0);
		snapshot.depthFunc = tmp[0];
		// Forced to GL_LESS; restoreGlState only resets it when the saved value differs, since
		// otherwise it is already right.
		if (snapshot.depthFunc != GLES20.GL_LESS) GLES20.glDepthFunc(GLES20.GL_LESS);

		// With 0 nothing is bound here and the filter and wrap fields are not read from GL.
		if (textureToBind != 0) {
			// Change texture state.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureToBind);

			// Each parameter of textureToBind is read and then forced: min and mag filters to
			// GL_NEAREST, both wrap axes to GL_CLAMP_TO_EDGE, writing only where the value
			// differs.
			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, tmp, 0);
			snapshot.minFilter = tmp[0];
			if (snapshot.minFilter != GLES20.GL_NEAREST) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, tmp, 0);
			snapshot.magFilter = tmp[0];
			if (snapshot.magFilter != GLES20.GL_NEAREST) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, tmp, 0);
			snapshot.wrapS = tmp[0];
			if (snapshot.wrapS != GLES20.GL_CLAMP_TO_EDGE) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

			GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, tmp, 0);
			snapshot.wrapT = tmp[0];
			if (snapshot.wrapT != GLES20.GL_CLAMP_TO_EDGE) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}

		NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, tmp, 0);
		snapshot.framebufferBinding = tmp[0];
		// Writes four ints (x, y, width, height) into snapshot.viewport, which must have room for
		// them.
		NorratiaNative.glGetIntegerv(GLES20.GL_VIEWPORT, snapshot.viewport, 0);

		return snapshot;
	}

	/**
	 * Needs a snapshot from saveGlState in the same context; when isVideoRecording is false the
	 * forced texture parameters stay on the texture.
	 */
	static void restoreGlState(GlStateSnapshot snapshot, boolean isVideoRecording) {
		// Restore the OpenGL state.
		NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, snapshot.framebufferBinding);
		GLES20.glViewport(snapshot.viewport[0], snapshot.viewport[1], snapshot.viewport[2], snapshot.viewport[3]);
		// Texture parameters are only put back when asked to.
		if (isVideoRecording) {
			// These act on whatever texture is bound to GL_TEXTURE_2D on the active unit at this
			// point, before the saved binding is put back below.
			if (snapshot.wrapT != GLES20.GL_CLAMP_TO_EDGE) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, snapshot.wrapT);
			if (snapshot.wrapS != GLES20.GL_CLAMP_TO_EDGE) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, snapshot.wrapS);
			if (snapshot.magFilter != GLES20.GL_NEAREST) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, snapshot.magFilter);
			if (snapshot.minFilter != GLES20.GL_NEAREST) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, snapshot.minFilter);
		}
		if (snapshot.depthFunc != GLES20.GL_LESS) GLES20.glDepthFunc(snapshot.depthFunc);

		if (snapshot.scissorTestEnabled) GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		if (snapshot.stencilTestEnabled) GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		if (snapshot.depthTestEnabled) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (snapshot.cullFaceEnabled) GLES20.glEnable(GLES20.GL_CULL_FACE);
		if (snapshot.blendEnabled) GLES20.glEnable(GLES20.GL_BLEND);

		// Restore the original software state.
		GLES20.glUseProgram(snapshot.program);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, snapshot.elementArrayBufferBinding);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, snapshot.arrayBufferBinding);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, snapshot.textureBinding);
		// Done last because glBindTexture above targets the active unit, which saveGlState left at
		// unit 0; switching units first would put the saved binding on the wrong unit.
		if (snapshot.activeTexture != GLES20.GL_TEXTURE0) GLES20.glActiveTexture(snapshot.activeTexture);
	}
}
