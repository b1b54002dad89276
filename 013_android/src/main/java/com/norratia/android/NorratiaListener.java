package com.norratia.android;

/**
 * Listens for the Norratia view appearing and disappearing.
 */
public interface NorratiaListener {
	/**
	 * Called when the Norratia view appears.
	 */
	public void NorratiaViewDidAppear();

	/**
	 * Called when the Norratia view disappears.
	 */
	public void NorratiaViewDidDisappear();
}
