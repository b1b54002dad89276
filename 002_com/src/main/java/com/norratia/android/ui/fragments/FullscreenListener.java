package com.norratia.android.ui.fragments;

import android.view.View;

/**
 * The player's fullscreen button. The controller has already flipped its own fullscreen state when
 * this runs, so the screen layout follows that state.
 */
final class FullscreenListener implements View.OnClickListener
{
	/**
	 * The screen whose layout and media controller this button drives.
	 */
	private WatchFragment owner;

	FullscreenListener(final WatchFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(final View v)
	{
		// Reads the state instead of toggling it, so screen and controller cannot fall out of
		// step.
		owner.setFullscreen(owner.mediaController.isFullscreen());
	}
}
