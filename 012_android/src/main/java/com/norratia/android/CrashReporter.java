package com.norratia.android;

/**
 * Thread handler for uncaught exceptions: logs the trace and reports through Norratia.fatalError
 * with the thread name.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        error.printStackTrace();
        Norratia.fatalError("Something unexpected happened on thread " + thread.getName() + "!");
    }
}
