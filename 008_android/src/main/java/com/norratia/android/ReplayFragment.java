/*
 * Plays one video given by the JSON title, video_url and video_id, hides the intermediate
 * container, disables the fullscreen toggle, and closes the replay activity when playback
 * completes.
 */
package com.norratia.android;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;

public class ReplayFragment extends PlayerFragment {
	@Override
	protected boolean initPlayerAndIntermediateView() {
		LinearLayout intermediateContainer = (LinearLayout) rootView
				.findViewById(Norratia.getResourceId("id",
						"intermediateViewContainer"));
		currVideoIndex = -1;
		numVideosInPlaylist = 0;
		try {
			currVideoTitle = jsonData.getString("title");
			currVideoUrl = jsonData.getString("video_url");
			currVideoId = jsonData.getString("video_id");
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorDialogFragment packDlg = new ErrorDialogFragment(
					"No Video Available", "That video can't be loaded right now.");
			packDlg.show(getActivity().getSupportFragmentManager(), "");
			return false;
		}
		controllerView.setVideoTitle(currVideoTitle);
		controllerView.setIncludeTitle(false);
		controllerView.disableToggleFullscreen();
		intermediateContainer.setVisibility(View.GONE);
		return true;
	}

	@Override
	protected void handleVideoCompletion() {
		// The cast requires a ReplayActivity host; the back press is skipped if one was already
		// registered, so completion does not trigger a second one.
		ReplayActivity replayActivity = (ReplayActivity) getActivity();
		if (!replayActivity.getBackPressed()) {
			replayActivity.onBackPressed();
		}
	}
}
