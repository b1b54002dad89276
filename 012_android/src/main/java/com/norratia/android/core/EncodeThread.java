package com.norratia.android.core;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs an input's work off the caller's thread, in order: draw jobs and frame timestamps. The
 * input's awaitRender runs on this thread before the first job and awaitCopy after the last.
 */
public final class EncodeThread extends Thread {
  /**
   * The sentinel is matched by identity and is neither Runnable nor Timestamp, so it cannot be
   * taken for a job.
   */
  private static final Object QUIT = new Object();

  private final VideoInput sink;
  private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
  private boolean started;

  public EncodeThread(final VideoInput sink) {
    super("encode-thread");
    this.sink = sink;
  }

  @Override
  public final void run() {
    // started is set in finally, so awaitStart returns even when awaitRender throws; the thread
    // then ends without running any job.
    try {
      sink.awaitRender();
    } finally {
      synchronized (this) {
        started = true;
        notifyAll();
      }
    }
    try {
      while (true) {
        Object job = queue.take();
        if (job == QUIT) { break; }
        if (job instanceof Runnable) {
          ((Runnable) job).run();
        } else {
          // Anything not Runnable is cast to Timestamp; the enqueue methods add only those two
          // types besides QUIT.
          sink.queueFrame((Timestamp) job);
        }
      }
    } catch (InterruptedException e) {
      // An interrupt ends the loop with jobs left in the queue, but awaitCopy below still runs.
      e.printStackTrace();
    }
    sink.awaitCopy();
  }

  /**
   * Returns once the thread runs and the input's awaitRender has returned.
   */
  public final synchronized void awaitStart() {
    while (!started) {
      try {
        wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
        // On interrupt this returns even though the thread may not have started.
        return;
      }
    }
  }

  public final void enqueue(final Runnable job) {
    // The queue is unbounded, so add never blocks the caller.
    queue.add(job);
  }

  public final void enqueue(final Timestamp timestamp) {
    queue.add(timestamp);
  }

  /**
   * Ends the thread once the jobs queued so far are done.
   */
  public final void quit() {
    // Jobs added after QUIT stay in the queue and never run.
    queue.add(QUIT);
  }

  public final void awaitFinish() {
    try {
      join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
