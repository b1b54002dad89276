package com.norratia.android.ui.components;

/**
 * A tab screen that is told when its tab is hidden or shown again, which the fragment lifecycle
 * alone does not report for pager pages and stacked fragments.
 */
public interface LifecycleAwareFragment {
	/**
	 * Called when the tab is hidden; resumeFragment follows when it is shown again.
	 */
	void pauseFragment();

	void resumeFragment();
}
