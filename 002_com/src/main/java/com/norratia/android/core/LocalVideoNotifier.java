package com.norratia.android.core;

import com.norratia.android.VideoStatusListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells the registered listeners (the share screens) when a finished local video is ready to
 * share or could not be completed. The calls come from the recording worker thread; a listener
 * moves to its own UI thread as needed.
 */
public final class LocalVideoNotifier
{
	/**
	 * Keeps listeners in registration order, and a second add of the same listener has no effect.
	 */
	private static final Set<VideoStatusListener> listeners = new LinkedHashSet<VideoStatusListener>();

	private LocalVideoNotifier()
	{
	}

	public static void addListener(VideoStatusListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeListener(VideoStatusListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void localVideoReady(Video video)
	{
		// The snapshot is iterated outside the lock. A listener added or removed during these
		// calls only counts from the next notification.
		for (VideoStatusListener listener : copyListeners())
			listener.localVideoReady(video);
	}

	public static void localVideoFailed(Video video)
	{
		for (VideoStatusListener listener : copyListeners())
			listener.localVideoFailed(video);
	}

	// A listener may remove itself while being notified, so the set is copied first.
	private static List<VideoStatusListener> copyListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<VideoStatusListener>(listeners);
		}
	}
}
