package com.norratia.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.norratia.android.core.NorratiaNative;

/**
 * Follows the game activity through the background and back: when it pauses, the recording
 * state is saved (a running recording is closed as a clip) and the native side is told the game
 * left the foreground; when it resumes, the reverse. Other activities, such as the SDK's own
 * screens, are ignored, and so is everything while Norratia is disabled (the native library may
 * then not be loaded).
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	@Override
	public void onActivityPaused(Activity activity) {
		// Compares identity: only the activity registered as current counts, not other instances
		// of its class.
		if (activity == NorratiaSettings.getCurrentActivity() && Norratia.isEnabled()) {
			// State is saved before the native side hears of the background; resume runs the same
			// two steps in reverse order.
			Norratia.saveState();
			NorratiaNative.setGameActivityInForeground(false);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity == NorratiaSettings.getCurrentActivity() && Norratia.isEnabled()) {
			NorratiaNative.setGameActivityInForeground(true);
			Norratia.restoreState();
		}
	}

	/**
	 * Pause and resume alone mark foreground changes, so the other callbacks do nothing.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
