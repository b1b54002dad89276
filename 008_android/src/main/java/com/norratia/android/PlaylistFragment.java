/*
 * Plays either a single video or a playlist described by the JSON arguments, beside a web view
 * that loads a watch page for the current video. A "videos" array with a "start_pos" index selects
 * playlist mode, which wires previous and next buttons and advances when a video completes.
 * Otherwise the top-level title, video_url and video_id describe one video. Moving between entries
 * resets the player, prepares the new URL and reposts the watch request, and running past the last
 * entry sends a back press to the activity.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class PlaylistFragment extends PlayerFragment {
	final class PlaylistWebViewClient extends WebViewClient {
		@Override
		public final void onPageFinished(WebView webView, String url) {
			// Clears the web view's child views each time a page finishes loading.
			webView.removeAllViews();
		}

		// Swallows navigation to the "kc-" URL schemes.
		public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
			Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher matcher = pattern.matcher(url);
			if (matcher.find() && matcher.group(1).length() > 0) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected boolean initPlayerAndIntermediateView() {
		try {
			if (jsonData.has("videos")) {
				// An out-of-range start_pos makes getJSONObject throw, which lands in the error
				// path below.
				currVideoIndex = jsonData.getInt("start_pos");
				numVideosInPlaylist = jsonData.getJSONArray("videos").length();
				JSONObject videoObj = jsonData.getJSONArray("videos").getJSONObject(
						currVideoIndex);
				currVideoTitle = videoObj.getString("title");
				currVideoUrl = videoObj.getString("video_url");
				currVideoId = videoObj.getString("video_id");
				View.OnClickListener prevListener = new View.OnClickListener() {
					public final void onClick(View view) {
						prevVideo();
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					public final void onClick(View view) {
						nextVideo();
					}
				};
				controllerView.setPrevNextListeners(prevListener,
						nextListener);
			} else {
				// With index -1 and count 0, the bound check in nextVideo and the guard in
				// prevVideo both fail, so neither can move.
				currVideoIndex = -1;
				numVideosInPlaylist = 0;
				currVideoTitle = jsonData.getString("title");
				currVideoUrl = jsonData.getString("video_url");
				currVideoId = jsonData.getString("video_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorDialogFragment packDlg = new ErrorDialogFragment(
					"No Video Available", "That video can't be loaded right now.");
			packDlg.show(getActivity().getSupportFragmentManager(), "");
			return false;
		}
		if (jsonData.has("videos")) {
			// Example: start_pos 1 in a five-entry list titles the controller "Title - 2/5".
			controllerView.setVideoTitle(currVideoTitle + " - "
					+ (currVideoIndex + 1) + "/" + numVideosInPlaylist);
		} else {
			controllerView.setVideoTitle(currVideoTitle);
		}
		controllerView.setIncludeTitle(false);
		player.clearFullScreen(false);
		intermediateView = (ClickCorrectWebView) rootView
				.findViewById(Norratia.getResourceId("id", "intermediateView"));
		intermediateView.setWebViewClient(new PlaylistWebViewClient());
		intermediateView.getSettings().setJavaScriptEnabled(true);
		// Page 0 with API 1 makes the request carry video_id.
		WatchApiClient.postWatchRequest(intermediateView, 0, 1, currVideoId);
		intermediateView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		Norratia.debugLog("PlaylistFragment.onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Norratia.debugLog("PlaylistFragment.onResume()");
	}

	@Override
	protected void setFullScreen(boolean fullscreen) {
		LinearLayout.LayoutParams vidParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		LinearLayout intermediateContainer = getIntermediateViewContainer();
		if (fullscreen) {
			intermediateContainer.setVisibility(View.GONE);
			getControllerView().setIncludeTitle(true);
			vidParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			vidParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			intermediateContainer.setVisibility(View.VISIBLE);
			getControllerView().setIncludeTitle(false);
			vidParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			vidParams.height = 0;
			vidParams.weight = 3.0f;
		}
		getVideoSurfaceContainer().setLayoutParams(vidParams);
	}

	@Override
	protected void handleVideoCompletion() {
		if (jsonData.has("videos")) {
			nextVideo();
		} else {
			controllerView.show(0);
		}
	}

	/**
	 * Synchronized with nextVideo so index checks and changes do not interleave.
	 */
	public synchronized void prevVideo() {
		if (currVideoIndex > 0) {
			currVideoIndex--;
			loadCurrentVideo();
		}
	}

	public synchronized void nextVideo() {
		if (currVideoIndex < numVideosInPlaylist - 1) {
			currVideoIndex++;
			loadCurrentVideo();
		} else {
			// Past the last entry the fragment leaves through the activity's back handling.
			getActivity().onBackPressed();
		}
	}

	private void loadCurrentVideo() {
		// If an entry cannot be read, the exception is logged and the previous title, URL and id
		// stay in use.
		try {
			JSONObject videoObj = jsonData.getJSONArray("videos").getJSONObject(
					currVideoIndex);
			currVideoTitle = videoObj.getString("title");
			currVideoUrl = jsonData.getJSONArray("videos")
					.getJSONObject(currVideoIndex).getString("video_url");
			currVideoId = jsonData.getJSONArray("videos")
					.getJSONObject(currVideoIndex).getString("video_id");
			Norratia.debugLog("  playing video...");
			Norratia.debugLog("    index: " + currVideoIndex);
			Norratia.debugLog("    title: " + currVideoTitle);
			Norratia.debugLog("    url: " + currVideoUrl);
			Norratia.debugLog("    id: " + currVideoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			controllerView.removeHandlerMessages();
			player.reset();
			player.setDataSource(currVideoUrl);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		controllerView.setVideoTitle(currVideoTitle + " - "
				+ (currVideoIndex + 1) + "/" + numVideosInPlaylist);
		WatchApiClient.postWatchRequest(intermediateView, 0, 1, currVideoId);
	}
}
