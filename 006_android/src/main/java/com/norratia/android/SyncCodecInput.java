/*
 * Video codec input that draws and presents each frame on the caller's thread, with no worker
 * thread.
 */
package com.norratia.android;

import com.norratia.android.core.Timestamp;

final class SyncCodecInput extends AbstractCodecInput {

	SyncCodecInput(GlShaderRenderer config, SyncSignal signal) {
		super(config, signal);

	}

	@Override
	public final void start() {
		resetTimer();
	}

	@Override
	public final void stop() {
		// No worker thread to stop for synchronous input.
	}

	@Override
	public final boolean encodeFrame(OffscreenSurface source, long timestamp) {
		if (source == null || !isReady()) {
			return true;
		}

		saveRenderState();
		// If the handshake fails, the frame is skipped, yet the caller's EGL state is still
		// restored and true returned.
		if (makeSurfaceCurrent()) {
			config.draw(true, false, source, frameInfo);
			presentFrame(new Timestamp(timestamp));
		}


		restoreRenderState();
		return true;
	}

	@Override
	public final void queueFrame(Timestamp timestampRequest) {
		if (makeSurfaceCurrent()) {
			presentFrame(timestampRequest);
		}
	}

}
