/*
 * Surface encoder that defers both rendering and submission to a worker EncodeThread. encodeFrame
 * queues a render task followed by a timestamp. queueFrame is throttled like the buffer encoders:
 * it submits the frame and reports its time to the throttle.
 */
package com.norratia.android.core;

final class ThreadedSurfaceEncoder extends EglCodecInput {
    private EncodeThread thread;

    ThreadedSurfaceEncoder(GlRenderer context, Flag signal) {
        super(context, signal);
        // The surface base creates no throttle, so one is made here for queueFrame and reportTime.
        this.sink = new AVSyncThrottle();
    }

    @Override
    final void start() {
        reset();
        this.thread = new EncodeThread(this);
        synchronized (this.thread) {
            this.thread.start();
            this.thread.awaitStart();
        }
    }

    @Override
    final void stop() {
        if (this.thread != null && this.thread.isAlive()) {
            synchronized (this.thread) {
                this.thread.quit();
                this.thread.awaitFinish();
                this.thread = null;
            }
        }
    }

    @Override
    final boolean encodeFrame(RenderTarget data, long systemTime) {
        final EncodeThread thread = this.thread;
        // Returns false when there is nothing to draw or no started, configured encoder; the
        // buffer encoders always return true instead.
        if (data == null || thread == null || !isReady()) {
            return false;
        }
        synchronized (thread) {
            if (!thread.isAlive()) {
                return false;
            }
            // The render task captures data, so the target must remain valid until the worker runs
            // the task.
            thread.enqueue(() -> this.context.render(false, false, data, this.frameData));
            thread.enqueue(new Timestamp(systemTime));
        }
        return true;
    }

    @Override
    public final void queueFrame(Timestamp track) {
        this.sink.throttle();
        long output = submitFrame(track);
        this.sink.setVideoTime(((double) output) * 1.0E-9d);
    }
}
