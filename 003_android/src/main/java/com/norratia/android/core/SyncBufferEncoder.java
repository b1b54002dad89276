/*
 * Renders each frame into the inherited framebuffer on the calling thread, waits for GL to finish,
 * then queues the frame with its timestamp.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

final class SyncBufferEncoder extends BufferEncoder {
	SyncBufferEncoder(GlRenderer owner) {
		super(owner);
	}	

	@Override
	public final boolean encodeFrame(RenderTarget source, long elapsedNanos) {
		context.render(true, true, source, framebuffer);
		
		GLES20.glFinish();
		queueFrame(new Timestamp(elapsedNanos));
		return true;
	}
}
