package com.norratia.android.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Takes an overlay out of its parent once its fade-out animation has ended.
 */
public class FadeOutListener extends AnimatorListenerAdapter {
	private final ViewGroup parent;
	private final View overlay;

	public FadeOutListener(ViewGroup parent, View overlay) {
		this.parent = parent;
		this.overlay = overlay;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Removing only here keeps the overlay visible for the whole fade; a cancelled animation
		// ends here as well.
		parent.removeView(overlay);
	}
}
