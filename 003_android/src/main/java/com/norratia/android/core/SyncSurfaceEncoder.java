/*
 * Encodes through the codec input surface on the calling thread, drawing each frame into the sink
 * and submitting it before returning.
 */
package com.norratia.android.core;

final class SyncSurfaceEncoder extends SurfaceEncoder {
	SyncSurfaceEncoder(ShaderBlitter owner, Flag frameSync) {
		super(owner, frameSync);
	}
	
	@Override
	public final void start() {
		resetClock();
	}
	
	@Override
	public final void stop() {}
	
	
	
	@Override
	public final boolean submitFrame(FramebufferTarget source, long elapsedNanos) {
		// A null source is skipped, and true is returned even when the encoder is not ready.
		if (source == null) return true;
		if (isReady()) {
			saveEglState();
			if (awaitAndSubmit()) {
				owner.drawTexture(true, false, source, sink);
				submitPacket(new Timestamp(elapsedNanos));
			}
			restoreEglState();
		}
		return true;
	}

	@Override
	public final void queueFrame(Timestamp timestamp) {
		if (awaitAndSubmit()) submitPacket(timestamp);
	}
}
