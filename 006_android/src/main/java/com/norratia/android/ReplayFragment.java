/*
 * Plays a single replay video whose title, URL and id come from jsonData rather than from a
 * playlist, with the title and fullscreen toggle hidden. When playback ends it leaves the screen.
 */
package com.norratia.android;

import android.view.View;

import org.json.JSONException;

public class ReplayFragment extends PlayerFragment {
  @Override
  protected boolean initPlayerAndIntermediateBottom() {
    // -1 and 0 mark that there is no playlist position.
    currVideoIndex = -1;
    numVideosInPlaylist = 0;

    try {
      currVideoTitle = jsonData.getString("title");
      currVideoUrl = jsonData.getString("video_url");
      currVideoId = jsonData.getString("video_id");
    } catch (JSONException e) {
      e.printStackTrace();

      MessageDialog dialog = new MessageDialog("No Video Available", "That video can't be loaded right now.");
      dialog.show(getActivity().getSupportFragmentManager(), "");
      return false;
    }

    controllerView.setVideoTitle(currVideoTitle);
    controllerView.setIncludeTitle(false);
    controllerView.disableToggleFullscreen();
    intermediateBottom.setVisibility(View.GONE);

    return true;
  }

  @Override
  protected void handleVideoCompletion() {
    ReplayActivity activity = (ReplayActivity) getActivity();
    // This check keeps a back press that is already under way from being triggered a second time.
    if (!activity.getBackPressed()) {
      activity.onBackPressed();
    }
  }
}
