package com.norratia.android.core;

import com.norratia.android.CrashReporter;
import com.norratia.android.Stoppable;
import com.norratia.android.ThreadRegistry;

/**
 * Every thread is registered with ThreadRegistry while its body runs, and uncaught errors go to
 * CrashReporter.
 */
abstract class NorratiaThread extends Thread implements Stoppable {
    NorratiaThread(String name) {
        super(name);
        this.setUncaughtExceptionHandler(new CrashReporter());
    }

    @Override
    public void run() {
        ThreadRegistry.register(this);
        process();
        // Skipped if process throws, so the thread stays registered.
        ThreadRegistry.unregister(this);
    }

    /**
     * The thread's work, run by run() while the thread is registered.
     */
    void process() {
    }
}
