package com.norratia.android;

import com.norratia.android.capability.CapabilityRegistry;
import com.norratia.android.core.NorratiaNative;
import com.norratia.android.core.StackTraceFormatter;
import com.norratia.android.server.model.data.TestConfigInfo;

import sdk.storage.local.config.ConfigStore;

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
        if (CapabilityRegistry.getSettings().isInitialized()) {
            // A crash report goes out only once settings are initialized, since the report is
            // built from config state.
            TestConfigInfo testConfig = ConfigStore.createTestConfig();
            testConfig.stackTrace = StackTraceFormatter.format(ex);
            ConfigStore.sendTestConfig(testConfig);
        }
        Norratia.fatalError("Unexpected error on thread " + thread.getName() + "!  Disabling Norratia.");
        // Runs after fatalError so every registered thread is asked to stop.
        ThreadRegistry.disableAll();
    }
}
