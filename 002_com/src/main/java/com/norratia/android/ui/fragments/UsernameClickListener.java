/*
 * Opens the author's profile by pushing a new ProfileFragment for video.user.id onto the current
 * tab's stack.
 */
package com.norratia.android.ui.fragments;

import android.view.View;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.NorratiaActivity;

/**
 * Opens the profile of a video's author when the author's name is tapped.
 */
final class UsernameClickListener implements View.OnClickListener
{
	private WatchFragment owner;
	private VideoModel video;

	UsernameClickListener(final WatchFragment owner, final VideoModel video)
	{
		this.owner = owner;
		this.video = video;
	}

	@Override
	public final void onClick(final View v)
	{
		NorratiaActivity activity = (NorratiaActivity) owner.getActivity();
		// The tap is ignored when the fragment is detached (no activity) or the video has no user.
		if (activity != null && video.user != null)
		{
			activity.getTabFragmentManager().pushToCurrentTab(new ProfileFragment(video.user.id));
		}
	}
}
