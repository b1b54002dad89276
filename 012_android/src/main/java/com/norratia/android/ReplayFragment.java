/*
 * Plays one replay video. initVideoData reads title, video_url and video_id from videoJson; if any
 * is missing it shows a message dialog and returns false. Otherwise it sets up the player controls
 * with null listeners and hides the bottom web view. Once the player is ready, the hosting
 * ReplayActivity's onBackPressed is called unless getBackPressed already reports true.
 */
package com.norratia.android;

import android.view.View;

import org.json.JSONException;

public final class ReplayFragment extends VideoPlayerFragment
{	
	@Override
	protected final boolean initVideoData()
	{
		// indicates that the "playlist" for a replay is empty
		videoIndex = -1;
		videoCount = 0;
		
		try {
			title = videoJson.getString("title");
			videoUrl = videoJson.getString("video_url");
			videoId = videoJson.getString("video_id");
		}
		catch (JSONException e) {
			e.printStackTrace();

			MessageDialogFragment dialog = new MessageDialogFragment("No Video Available", "That video can't be loaded right now.");
			// Returning false after the dialog reports that no video data could be set up.
			dialog.show(getActivity().getSupportFragmentManager(), "");
			return false;
		}
		
		playerControls.setVideoTitle(title);
		playerControls.setListeners(null, null, null);
		playerControls.updatePausePlay();
		bottomWebView.setVisibility(View.GONE);
		
		return true;
	}
	
	@Override
	protected final void onPlayerReady()
	{
		ReplayActivity activity = (ReplayActivity)getActivity();
		// The getBackPressed check keeps onBackPressed from being invoked a second time.
		if (!activity.getBackPressed()) {
			activity.onBackPressed();
		}
	}
}
