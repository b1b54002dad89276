package com.norratia.android.core;

import android.opengl.GLES20;

final class SyncBufferEncoder extends BufferEncoder {
	SyncBufferEncoder(ShaderBlitter owner) {
		super(owner);
	}	

	@Override
	public final boolean submitFrame(FramebufferTarget source, long elapsedNanos) {
		// Draws, waits for the GPU and encodes on the calling thread, so each frame blocks until
		// it is queued.
		owner.drawTexture(true, true, source, framebuffer);
		
		GLES20.glFinish();
		encodeFrame(new LongValue(elapsedNanos));
		return true;
	}
}
