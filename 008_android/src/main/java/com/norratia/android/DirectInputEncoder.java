/*
 * Encodes frames synchronously on the calling thread, drawing each capture buffer straight into
 * the codec input surface between saving and restoring the caller's EGL binding.
 */
package com.norratia.android;

import com.norratia.android.core.Timestamp;

final class DirectInputEncoder extends EglInputEncoder {
	DirectInputEncoder(GlShaderRenderer session) {
		super(session);
	}

	@Override
	public final void start() {
		resetTimer();
	}

	@Override
	public final void stop() {
	}

	@Override
	public final boolean encodeFrame(OffscreenSurface captureBuffer,
			long timeNanos) {
		if (captureBuffer != null && isReady()) {
			saveRenderState();
			if (trySwapBuffers()) {
				session.draw(true, false, captureBuffer, viewport);
				queueFrame(new Timestamp(timeNanos));
			}
			restoreRenderState();
		}
		// Reports success even when the frame was skipped.
		return true;
	}
}
