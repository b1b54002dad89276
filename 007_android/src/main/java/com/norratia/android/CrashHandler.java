/*
 * Handles a crash on a Norratia thread: it calls the native framebuffer clobber, prints the trace,
 * saves it into the test config when the settings report initialized, then reports a fatal error
 * and disables every registered thread.
 */
package com.norratia.android;

import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.core.NorratiaNative;
import com.norratia.android.core.RecordingWorkerThread;
import com.norratia.android.server.model.data.TestConfigInfo;

import app.util.NorratiaUtils;

/**
 * Installed on every Norratia handler thread. Any uncaught throwable turns the whole SDK off, not
 * only the failing thread.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public CrashHandler() {
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        NorratiaNative.clobberDefaultFramebuffer();
        ex.printStackTrace();
        // Until the settings are initialized, the trace is only printed and the test config is
        // left untouched.
        if (DeviceCodecSupport.getSettings().isInitialized()) {
            TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
            testConfig.stackTrace = RecordingWorkerThread.stackTraceToString(ex);
            NorratiaUtils.saveTestConfig(testConfig);
        }
        Norratia.fatalError("Unexpected error on thread " + thread.getName() + "!  Disabling Norratia.");
        ThreadRegistry.disableAll();
    }
}
