package com.norratia.android.ui.fragments;

import android.view.View;

/**
 * The player's previous button: steps back one video in the playlist.
 */
final class PreviousVideoListener implements View.OnClickListener
{
	private WatchFragment owner;

	PreviousVideoListener(final WatchFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(final View v)
	{
		// What happens at the start of the playlist is left to previousVideo.
		owner.previousVideo();
	}
}
