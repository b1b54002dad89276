/*
 * Gives Norratia worker threads a shared base: each one gets a crash handler at construction,
 * builds its subclass-supplied handler right after the thread starts, and then joins the
 * ThreadRegistry.
 */
package com.norratia.android;

import android.os.HandlerThread;
import android.os.Message;

public abstract class NorratiaHandlerThread extends HandlerThread implements Stoppable {
    protected WorkerHandler handler;

    protected abstract WorkerHandler createHandler();

    protected NorratiaHandlerThread(String name) {
        super(name);
        setUncaughtExceptionHandler(new CrashHandler());
    }

    @Override
    public synchronized void start() {
        Norratia.Logger.verbose("Starting thread: " + getName());
        super.start();
        // Runs after super.start(), so the thread is already running when the subclass creates its
        // handler.
        initHandler();
        ThreadRegistry.register(this);
        Norratia.Logger.verbose("...done starting thread: " + getName());
    }

    private synchronized void initHandler() {
        this.handler = createHandler();
    }

    protected final void sendQuit() {
        // Integer.MAX_VALUE is the message code used for quitting.
        this.handler.sendMessage(Message.obtain(this.handler, Integer.MAX_VALUE));
    }

    @Override
    public final void requestStop() {
        // Requires start() to have run; before that, handler is null.
        this.handler.quitting = true;
    }
}
