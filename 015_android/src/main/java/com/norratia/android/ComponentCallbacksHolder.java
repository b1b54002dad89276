package com.norratia.android;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.norratia.android.core.RecordingWorker;

/**
 * A lazy singleton that shuts Norratia down when the system reports low memory. getInstance has no
 * locking and is meant to be called from one thread.
 */
public final class ComponentCallbacksHolder implements ComponentCallbacks {
	private static ComponentCallbacksHolder instance = null;
	
	private ComponentCallbacksHolder() {
		
	}
	
	public static ComponentCallbacksHolder getInstance()
	{
		if (instance == null) {
			instance = new ComponentCallbacksHolder();
		}
		return instance;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
	}

	@Override
	public void onLowMemory() {
		// Skipped once the recording framebuffers have been reset.
		if (!RecordingWorker.framebuffersReset) {
			Norratia.Logger.info("Running low on memory! Shutting down Norratia...");
			Norratia.bail();
		}
	}
}
