package com.norratia.android.ui.util;

/**
 * A screen that comes back on top of its tab stack; it brings its list back into a usable state,
 * for example by accepting item clicks again.
 */
public interface ListStateListener {
	/**
	 * Called each time the screen comes back on top, so it has to bear repeated calls.
	 */
	void updateLayout();
}
