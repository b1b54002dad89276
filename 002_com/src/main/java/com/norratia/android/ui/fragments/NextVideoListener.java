package com.norratia.android.ui.fragments;

import android.view.View;

/**
 * The player's next button: steps forward one video in the playlist.
 */
final class NextVideoListener implements View.OnClickListener
{
	private WatchFragment owner;

	NextVideoListener(final WatchFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(final View v)
	{
		// What happens at the end of the playlist is left to nextVideo.
		owner.nextVideo();
	}
}
