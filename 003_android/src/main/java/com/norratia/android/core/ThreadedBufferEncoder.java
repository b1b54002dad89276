/*
 * Hands frames to a background EncoderThread: on the caller's thread, submitFrame draws the source
 * into the shared framebuffer and waits for GL to finish, then queues only the timestamp. start
 * and stop create and join that thread.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

final class ThreadedBufferEncoder extends BufferEncoder {
	
	private EncoderThread encoderThread;
	
	ThreadedBufferEncoder(ShaderBlitter owner) {
		super(owner);
	}
	
	@Override
	final void start() {
		resetClock();
		
		encoderThread = new EncoderThread(this);
		synchronized (encoderThread) {
			encoderThread.start();
			encoderThread.awaitReady();
		}
	}
	
	@Override
	final void stop() {
		if ((encoderThread == null) || (!encoderThread.isAlive())) return;
		synchronized (encoderThread) {
			encoderThread.requestStop();
			encoderThread.awaitExit();
			encoderThread = null;
		}
	}
	
	@Override
	public final boolean submitFrame(FramebufferTarget source, long elapsedNanos) {
		// A local copy keeps the reference stable if stop clears the field meanwhile; when no
		// thread is running, frames are dropped and true is still returned.
		final EncoderThread thread = encoderThread;
		if ((thread == null) || (!thread.isAlive())) return true;
		
		synchronized (thread) {
			if (!thread.isAlive()) return true;
			owner.drawTexture(true, true, source, framebuffer);
			GLES20.glFinish();
			thread.queue(new LongValue(elapsedNanos));
		}
		return true;
	}
}
