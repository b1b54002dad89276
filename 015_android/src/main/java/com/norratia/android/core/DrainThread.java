package com.norratia.android.core;

/**
 * Takes the encoded output of a MediaEncoder's codecs to its recorder. Each frame written asks
 * for a drain; once the inputs have stopped, finish drains what the codecs still hold, releases
 * them and closes the recorder with the clip's duration.
 */
final class DrainThread extends Thread {
    /** Passes made after the inputs stopped, so the samples the codecs still hold are written. */
    private static final int FINAL_DRAIN_PASSES = 20;
    /**
     * 20 passes 10 ms apart give the codecs about 200 ms to hand over their last output.
     */
    private static final long FINAL_DRAIN_INTERVAL_MS = 10L;

    private final MediaEncoder encoder;
    private boolean drainRequested = false;
    private boolean stopping = false;
    private boolean finished = false;
    private double duration;

    DrainThread(MediaEncoder encoder) {
        super("drain-thread");
        this.encoder = encoder;
    }

    /**
     * Requests coalesce: several made before the thread wakes lead to a single drain.
     */
    final synchronized void requestDrain() {
        this.drainRequested = true;
        notifyAll();
    }

    /**
     * No more frames will ask for a drain; the thread now drains until it is finished.
     */
    final synchronized void markStopping() {
        // From here the wait condition never holds, so run calls drainVideo back to back until
        // finish.
        this.stopping = true;
        notifyAll();
    }

    final synchronized void finish(double duration) {
        // Set before finished under the same lock, so run sees the duration once it sees finished.
        this.duration = duration;
        this.finished = true;
        notifyAll();
    }

    final void joinQuietly() {
        // An interrupt is only logged; the caller then goes on without the thread having ended.
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        while (true) {
            boolean last;
            synchronized (this) {
                // The loop rechecks the flags, so a spurious wakeup goes back to waiting.
                while (!this.drainRequested && !this.stopping && !this.finished) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared before draining, so a request arriving during drainVideo causes another
                // pass.
                this.drainRequested = false;
                last = this.finished;
            }
            // finish wins over a pending request; the final passes below cover it.
            if (last) {
                break;
            }
            this.encoder.drainVideo();
        }

        // The inputs have queued their end of stream; these passes collect the rest.
        for (int pass = 0; pass < FINAL_DRAIN_PASSES; pass++) {
            this.encoder.drainVideo();
            try {
                Thread.sleep(FINAL_DRAIN_INTERVAL_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The codecs are released only after the final passes, and the duration is set last.
        this.encoder.releaseCodecs();
        this.encoder.setDuration(this.duration);
    }
}
