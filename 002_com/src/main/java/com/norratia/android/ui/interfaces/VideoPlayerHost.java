package com.norratia.android.ui.interfaces;

/**
 * A screen that shows a video surface and can move it in and out of view.
 */
public interface VideoPlayerHost {
	/**
	 * Brings the video surface back into view after hideSurface.
	 */
	void showSurface();

	void hideSurface();
}
