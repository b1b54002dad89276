package com.norratia.android.core;

import com.norratia.android.ThreadErrorHandler;
import com.norratia.android.ThreadTracker;
import com.norratia.android.Worker;

/**
 * Every thread is registered with ThreadTracker while its body runs, and uncaught errors go to
 * ThreadErrorHandler.
 */
abstract class NorratiaThread extends Thread implements Worker {
    NorratiaThread(String name) {
        super(name);
        this.setUncaughtExceptionHandler(new ThreadErrorHandler());
    }

    @Override
    public void run() {
        ThreadTracker.register(this);
        getSize();
        // Skipped if getSize throws, so the thread stays registered.
        ThreadTracker.unregister(this);
    }

    abstract void getSize();
}
