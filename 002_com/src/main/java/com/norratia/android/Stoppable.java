package com.norratia.android;

/**
 * An SDK thread that can be asked to stop. ThreadRegistry stops every registered one after a
 * crash.
 */
public interface Stoppable {
	/**
	 * Asks the thread to stop; it finishes on its own thread and may still be running on return.
	 */
	void requestStop();
}
