/*
 * Plays either one video or a playlist from the fragment's jsonData, depending on whether it has a
 * "videos" array, and loads a web page under the player for the current video id.
 * initPlayerAndIntermediateBottom fills the current title, URL and id fields, wires the prev/next
 * buttons in playlist mode and starts the first page load. prevVideo and nextVideo move
 * currVideoIndex and call playCurrentVideo, which re-reads the entry, restarts the player and
 * reloads the lower page. Links in that page with a "kc-" scheme are caught by
 * PlaylistWebViewClient, which can push a user profile or list, or show a sign-in prompt.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment plays a single video or a series of videos.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PlaylistFragment extends PlayerFragment {
	NorratiaActivity activity;
	private boolean finishRequested = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (NorratiaActivity) activity;
	}
		
	@Override
	protected boolean initPlayerAndIntermediateBottom() {
		// A "videos" array selects playlist mode; the same has("videos") test is repeated below
		// and in handleVideoCompletion to tell the two modes apart.
		boolean isKcKitVideo = jsonData.has("videos"); 
		try {
			if (isKcKitVideo) {
				// start_pos is used directly as an index, so a value outside the array makes
				// getJSONObject throw, which lands in the catch, shows the dialog and returns
				// false.
				currVideoIndex = jsonData.getInt("start_pos");
				numVideosInPlaylist = jsonData.getJSONArray("videos").length();
				JSONObject currVideo = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex);
				currVideoTitle = currVideo.getString("title");
				currVideoUrl = currVideo.getString("video_url");
				currVideoId = currVideo.getString("video_id");
				
				controllerView.setPrevNextListeners(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							prevVideo();
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							nextVideo();
						}
					}
				);
			} else {
				// Index -1 and count 0 mark single-video mode; nextVideo would then test -1 < -1,
				// fail, and go straight to the back-press branch.
				currVideoIndex = -1;
				numVideosInPlaylist = 0;
				currVideoTitle = jsonData.getString("title");
				currVideoUrl = jsonData.getString("video_url");
				currVideoId = jsonData.getString("video_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MessageDialog dialog = new MessageDialog("No Video Available", "That video can't be loaded right now.");
			dialog.a(getActivity().getSupportFragmentManager(), "");
			return false;
		}
		
		PlaylistFragment parent = (PlaylistFragment) this;
		if (jsonData.has("videos")) {
			// For example, start_pos 2 in a 5-video list gives "Title - 3/5", since the index is
			// zero-based.
			parent.controllerView.setVideoTitle(parent.currVideoTitle + " - " + (parent.currVideoIndex + 1) + "/" + parent.numVideosInPlaylist);
		} else {
			parent.controllerView.setVideoTitle(parent.currVideoTitle);
		}
		// The controller title is hidden while the lower page is visible; setFullScreen(true)
		// turns it back on.
		controllerView.setIncludeTitle(false);
		// Looping is off so a video reaches its end rather than repeating, which is what lets a
		// playlist move on.
		player.setLooping(false);
		
		intermediateBottom = (ClickCorrectWebView) rootView.findViewById(Norratia.getResourceIdByName("id", "intermediateBottom"));
		intermediateBottom.setWebViewClient(new PlaylistWebViewClient());
		// Scripts are enabled for the lower page; the class-level SuppressLint covers this call.
		intermediateBottom.getSettings().setJavaScriptEnabled(true);
		intermediateBottom.setVisibility(WebView.VISIBLE);
		intermediateBottom.init();
		
		// When offline, the lower page is not loaded, but the method still returns true so
		// playback setup counts as done.
		if (!Connectivity.isConnected(activity)) {
			NoInternetDialogFragment niFragment = new NoInternetDialogFragment();
			niFragment.show(activity.getFragmentManager(), null);
		} else {
			loadIntermediateBottom();
		}
		
		return true;
	}
	
	final class PlaylistWebViewClient extends WebFragment.WebViewClient2 {

		private PlaylistFragment fragment = (PlaylistFragment) PlaylistFragment.this;
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find() && matcher.group(1).length() > 0) {
				Norratia.Log.v("Link of type kc-" + matcher.group(2) + " clicked.");
				Norratia.Log.v("  with content " + matcher.group(3));
				
				a.a.a.a.e transitionFragment = null;
				
				if (matcher.group(2).equals("web")) {
					/*
					 * Transitioning into a user's profile or following/follower lists
					 */
					String urlStr = matcher.group(3);
					// On the content above, group 1 is "profile/" and group 2 is
					// "target_user=bob", giving apiKey "profile" and targetUser "bob".
					Pattern innerPattern = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
					Matcher innerMatcher = innerPattern.matcher(urlStr);
					if (innerMatcher.find() && innerMatcher.group(1).length() > 0 && innerMatcher.group(2).length() > 0) {
						String page = innerMatcher.group(1);
						// Any other page leaves apiKey empty, and it is still passed on to
						// ProfileOtherFragment.
						String apiKey = "";
						
						if ("profile/".equals(page))
							apiKey = "profile";
						else if ("follow/followinglist/".equals(page))
							apiKey = "following";
						else if ("follow/followerlist/".equals(page))
							apiKey = "followers";
						
						// A "target_user" with no "=" value leaves keyValue with one element and
						// is skipped.
						for (String s : innerMatcher.group(2).split("&")) {
							String[] keyValue = s.split("="); 
							String key = keyValue[0];
							
							if ("target_user".equals(key) && keyValue.length > 1) {
								String targetUser = keyValue[1];
								transitionFragment = new ProfileOtherFragment();
								Bundle args = new Bundle();
								args.putString("apiKey", apiKey);
								args.putString("targetUser", targetUser);
								transitionFragment.setArguments(args);
								// Only the first target_user pair with a value is used.
								break;
							}
						}
					}
				} else if (matcher.group(2).equals("require-signin")) {
					// The content is percent-decoded before being shown as the sign-in message.
					String message = Uri.decode(matcher.group(3));
					SignInPromptDialog dialog = new SignInPromptDialog(fragment.activity, message);
					dialog.a(fragment.activity.getSupportFragmentManager(), null);
				}
				
				// Only the web branch sets a fragment; the sign-in branch has already shown its
				// dialog and stops here.
				if (transitionFragment != null) {
					// The video is paused before leaving so it does not keep playing under the new
					// fragment, even if the device turns out to be offline.
					if (player.canPause()) {
						player.pause();
					}
					if (!Connectivity.isConnected(fragment.getActivity())) {
						NoInternetDialogFragment dialog = new NoInternetDialogFragment();
						dialog.show(fragment.getActivity().getFragmentManager(), null);
					} else {
						fragment.activity.getTabFragmentManager().addToStack(transitionFragment);
					}
				}
												
			}
			
			// Every URL, kc- or not, is consumed here, so the web view never navigates by itself.
			return true;
		}
	}
		

	
	@Override
	public void onStart() {
		super.onStart();
		Norratia.Log.v("PlaylistFragment.onStart()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Norratia.Log.v("PlaylistFragment.onResume()");
	}
	
	@Override
	protected void setFullScreen(boolean on) {
		// Height 0 with weight 3 lets the parent LinearLayout share its height by weight with the
		// lower page; full screen replaces this with MATCH_PARENT on both sides.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		
		if (on) {
			intermediateBottom.setVisibility(WebView.GONE);
			getActivity().getActionBar().hide();
			getControllerView().setIncludeTitle(true);

			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			intermediateBottom.setVisibility(WebView.VISIBLE);
			getActivity().getActionBar().show();
			getControllerView().setIncludeTitle(false);
			
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = 0;
			params.weight = 3;
		}
		getVideoSurfaceContainer().setLayoutParams(params);
	}
	
	@Override
	protected void handleVideoCompletion() {
		if (jsonData.has("videos")) {
			nextVideo();
		} else {
			// A single video's end shows the controller again and leaves full screen so the lower
			// page comes back.
			this.controllerView.show(0);
			setFullScreen(false);
		}
	}
	
	/**
	 * Synchronized so the bounds check and the index change happen together when clicks and video
	 * completion overlap.
	 */
	public synchronized void prevVideo() {
		if (currVideoIndex > 0) {
			--currVideoIndex;
			playCurrentVideo();
		}
	}
	
	public synchronized void nextVideo() {
		if (currVideoIndex < numVideosInPlaylist - 1) {
			++currVideoIndex;
			playCurrentVideo();
		} else if (!finishRequested) {
			// The flag makes the back press happen only once, even if nextVideo is called again
			// after the last video.
			finishRequested = true;
			getActivity().onBackPressed();
		}
	}
		
	private void playCurrentVideo() {
		// Returning here leaves the index already moved by the caller while the old video and
		// title stay in place.
		if (!Connectivity.isConnected(activity)) {
			NoInternetDialogFragment niFragment = new NoInternetDialogFragment();
			niFragment.show(activity.getFragmentManager(), null);
			return;
		}
		
		try {
			currVideoTitle = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("title");
			currVideoUrl = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("video_url");
			currVideoId = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("video_id");
			
			Norratia.Log.v("  playing video...");
			Norratia.Log.v("    index: " + currVideoIndex);
			Norratia.Log.v("    title: " + currVideoTitle);
			Norratia.Log.v("    url: " + currVideoUrl);
			Norratia.Log.v("    id: " + currVideoId);
		} catch (JSONException e) {
			// A missing entry is only logged, so the previous URL and id are used below.
			e.printStackTrace();
		}

		try {
			// Pending controller messages are dropped before the player is reset, then the new URL
			// is set and prepared in that order.
			controllerView.removeHandlerMessages();
			player.reset();
			player.setDataSource(currVideoUrl);
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog dialog = new MessageDialog("Media Player Error", "The video data could not be read.");
			dialog.a(getActivity().getSupportFragmentManager(), "");
		} catch (IllegalStateException e) {
			// A player in the wrong state closes the screen instead of showing a dialog.
			activity.onBackPressed();
		}
		
		// Title and lower page are refreshed even after either error above.
		controllerView.setVideoTitle(currVideoTitle + " - " + (currVideoIndex + 1) + "/" + numVideosInPlaylist);
		loadIntermediateBottom();	
	}
	
	public void reload() {
		loadIntermediateBottom();
	}

	/**
	 * Sends a request to the server to reload the data in the lower half of the playlist page.
	 */
	private void loadIntermediateBottom() {
		// Only the current video_id is sent, so the lower page always follows the playing video.
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("video_id", currVideoId));
		ApiUtils.loadPage(intermediateBottom, "intermediateBottom", pairs);
	}

}
