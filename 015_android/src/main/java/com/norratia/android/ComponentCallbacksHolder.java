package com.norratia.android;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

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
		// Skipped once Norratia is already shut down by a fatal error.
		if (!Norratia.fatalError()) {
			Norratia.Logger.info("Running low on memory! Shutting down Norratia...");
			// A later low-memory report finds fatalError() true and does nothing more.
			Norratia.fatalError("Running low on memory! Shutting down Norratia...");
		}
	}
}
