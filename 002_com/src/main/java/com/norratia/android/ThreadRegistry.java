package com.norratia.android;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the running SDK threads, so that a fatal error can stop all of them at once.
 */
public final class ThreadRegistry {
	/**
	 * A LinkedHashSet keeps registration order for disableAll and ignores a second register of the
	 * same thread.
	 */
	private static final Set<Stoppable> threads = new LinkedHashSet<Stoppable>();

	private ThreadRegistry() {
	}

	public static void register(Stoppable thread) {
		synchronized (threads) {
			threads.add(thread);
		}
	}

	public static void unregister(Stoppable thread) {
		synchronized (threads) {
			threads.remove(thread);
		}
	}

	/**
	 * Asks every registered thread to stop. The set is copied first, since a stopping thread may
	 * unregister itself while this runs.
	 */
	public static void disableAll() {
		List<Stoppable> running;
		synchronized (threads) {
			running = new ArrayList<Stoppable>(threads);
		}
		for (Stoppable thread : running) {
			// One failing thread must not keep the rest from being asked to stop.
			try {
				thread.requestStop();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
