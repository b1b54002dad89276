/*
 * Declares four callbacks: showing, hiding, progress updates and enabled-state changes.
 */
package com.norratia.android;

public interface VideoEventListener
{
	void onShow();

	void onHide();

	void onProgress(float progress);

	void onEnabledChanged(boolean isEnabled);
}
