/*
 * Plays a finished replay. loadVideo copies the title, URL and id from videoData, shows the title
 * in controls that can't be edited and hides the overlay; if any key is missing it shows an
 * ErrorDialog and returns false. When playback completes, onBackPressed is called on h(), cast to
 * ReplayActivity, unless its getBackPressed is already true.
 */
package com.norratia.android;

import org.json.JSONException;

public final class ReplayFragment
  extends VideoBaseFragment
{
  @Override
  protected final boolean loadVideo()
  {
    this.seekPosition = -1;
    this.seekOffset = 0;
    try
    {
      this.title = this.videoData.getString("title");
      this.videoUrl = this.videoData.getString("video_url");
      this.videoId = this.videoData.getString("video_id");
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
      new ErrorDialog("No Video Available", "That video can't be loaded right now.").a(h().getSupportFragmentManager(), "");
      return false;
    }
    this.controls.setTitle(this.title);
    this.controls.setEditable(false);
    this.controls.refresh();
    this.overlayView.setVisibility(8);
    return true;
  }

  @Override
  protected final void onPlaybackComplete()
  {
    ReplayActivity localReplayActivity = (ReplayActivity)h();
    if (!localReplayActivity.getBackPressed())
      localReplayActivity.onBackPressed();
  }
}
