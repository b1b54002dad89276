package com.norratia.android;

import com.norratia.android.core.NorratiaNative;
import com.norratia.android.core.RecordingWorkerThread;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.server.model.data.TestConfigInfo;

import app.util.NorratiaUtils;

/**
 * Installed as an uncaught-exception handler. Any crash saves the trace in test mode and then
 * disables and shuts down Norratia.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// Runs first, before the test-config I/O and shutdown, which could themselves fail.
		NorratiaNative.clobberSpoofedFramebuffer();
		ex.printStackTrace();
		if (DeviceCodecSupport.getInstance().isTestModeEnabled()) {
			TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
			testConfig.stackTrace = RecordingWorkerThread.stackTraceToString(ex);
			NorratiaUtils.saveTestConfig(testConfig);
		}
		Norratia.fatalError("Unexpected error on thread " + thread.getName() + "!  Disabling Norratia.");
		ThreadRegistry.disableAll();
	}
}
