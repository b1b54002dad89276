/*
 * Plays either one video or a set of videos described by the JSON in videoInfo. It streams through
 * a MediaPlayer wrapped in StreamingMediaControl, and a web view below the player shows details
 * for the current video. setupPlayer starts asynchronous preparation, and PlaybackHandler starts
 * playback once the prepared message has arrived and a surface texture exists, whichever comes
 * last. onPause saves the position and releases the player; the next start seeks back to it.
 * Fullscreen switching resizes the main view and the video container, and saves and restores the
 * main view's size.
 */
package com.norratia.android;

import lib.app.ui.fragment.BaseFragment;
import lib.app.ui.tab.TabItem;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class VideoPlayerFragment extends VideoPlayerFragment2 implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, CustomWebView.PullToRefreshListener
{
	/**
	 * Receives 0 when the player is released or switched, 1 on prepared and 2 when the surface
	 * texture appears.
	 */
	private Handler handler = new PlaybackHandler(this);
	/**
	 * Set by onPause so the first start after that is skipped; PlaybackHandler clears it.
	 */
	private boolean paused = false;
	/**
	 * Index into the videos array, or -1 for a single video; previousVideo and nextVideo keep it
	 * within 0 to videoCount - 1.
	 */
	private int videoIndex;
	private int videoCount;
	private String videoTitle;
	private String videoUrl;
	private String videoId;
	/**
	 * Main view size saved when entering fullscreen; 0 means no size is saved.
	 */
	private int savedWidth = 0;
	private int savedHeight = 0;
	/**
	 * Makes nextVideo trigger the back action at most once after the last video.
	 */
	private boolean backPressed = false;
	/**
	 * PlaybackHandler compares the selected tab against this one to decide between pausing and
	 * showing controls.
	 */
	private TabItem homeTab = null;
	private MediaPlayer mediaPlayer;
	/**
	 * The cast in onAttach requires the host to be a NorratiaActivity.
	 */
	private WeakReference<NorratiaActivity> activityRef;
	public StreamingMediaControl playerControl;

	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activityRef = new WeakReference<NorratiaActivity>((NorratiaActivity) activity);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View returnView = super.onCreateView(inflater, container, savedInstanceState);

		// Records the tab that is selected when the view is created.
		this.homeTab = ((NorratiaActivity) this.activityRef.get()).getTabBar().getSelectedTab();

		loadVideoData();

		if (Build.VERSION.SDK_INT >= 11)
		{
			this.getHostActivity().getWindow().setFlags(16777216, 16777216);
		}

		return returnView;
	}

	/**
	 * Reads the title, URL and id either from the videos array at start_pos or from videoInfo
	 * itself, then wires the controller buttons, sets up the bottom web view and requests the
	 * details page. It returns false only on a JSONException, after showing an error dialog; a
	 * start_pos outside the array also throws one.
	 */
	private boolean loadVideoData()
	{
		try
		{
			// With a videos key the previous, next and fullscreen buttons are wired; otherwise
			// only the fullscreen button is.
			if (this.videoInfo.has("videos")) //NOTE: is this video set
			{
				this.videoIndex = this.videoInfo.getInt("start_pos");
				this.videoCount = this.videoInfo.getJSONArray("videos").length();
				JSONObject video = this.videoInfo.getJSONArray("videos").getJSONObject(this.videoIndex);
				this.videoTitle = video.getString("title");
				this.videoUrl = toHttp(video.getString("video_url"));
				this.videoId = video.getString("video_id");

				this.playerController.setListeners(new View.OnClickListener()
				{
					@Override
					public final void onClick(View view)
					{
						previousVideo();
					}

				}, new View.OnClickListener()
				{
					@Override
					public final void onClick(View view)
					{
						nextVideo();
					}

				}, new View.OnClickListener()
				{
					@Override
					public final void onClick(View view)
					{
						onPlaybackChanged(playerController.isFullscreen());
					}
				});
			}
			else
			{
				this.videoIndex = -1;
				this.videoCount = 0;
				this.videoTitle = this.videoInfo.getString("title");
				this.videoUrl = toHttp(this.videoInfo.getString("video_url"));
				this.videoId = this.videoInfo.getString("video_id");

				this.playerController.setListeners(null, null, new View.OnClickListener()
				{
					@Override
					public final void onClick(View view)
					{
						onPlaybackChanged(playerController.isFullscreen());
					}
				});
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			new ErrorDialogFragment(Norratia.getString("norratiaNoVideoAvailable")).show(this.getHostActivity().getSupportFragmentManager(), "");
			return false;
		}

		if (this.videoInfo.has("videos")) {
			// Example: videoIndex 2 of five videos gives the suffix " - 3/5".
			this.playerController.setTitle(this.videoTitle + " - " + (this.videoIndex + 1) + "/" + this.videoCount);
		} else {
			this.playerController.setTitle(this.videoTitle);
		}

		this.playerController.setFullscreen(false);

		bottomWebView = ((CustomWebView) rootView.findViewById(Norratia.getResourceIdByName("id", "intermediateBottom")));
		bottomWebView.setWebViewClient(new PageLinkClient());
		bottomWebView.getSettings().setJavaScriptEnabled(true);
		bottomWebView.setVisibility(View.VISIBLE);
		bottomWebView.init();
		bottomWebView.addPullToRefreshListener(this);
		bottomWebView.setRefreshDistanceHeightFraction(0.6F);

		// Without a login only the login dialog is shown, and the details page is not requested.
		if (!TabItem.isLoggedIn())
		{
			new LoginRequiredDialog().show(this.activityRef.get().getFragmentManager(), null);
		}
		else
		{
			loadVideoInfo();
		}

		return true;
	}
	
	/**
	 * Creates a new MediaPlayer with this fragment as every listener, wraps it, and moves the
	 * wrapper from IDLE through INITIALIZED to PREPARING. An IOException from setDataSource skips
	 * prepareAsync and is only logged, and the loading indicator stays visible.
	 */
	@Override
	public final void setupPlayer() {
		super.setupPlayer();
		
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnBufferingUpdateListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnInfoListener(this);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
		this.mediaPlayer.setOnVideoSizeChangedListener(this);
		this.playerControl = new StreamingMediaControl(this.mediaPlayer);
		this.playerController.setPlayerControl(this.playerControl);
		this.playerController.setEnabled(true);

		try
		{
			TabItem.showLoading(this.videoContainer);
			this.playerControl.setDataSource(this.videoUrl);
			this.playerControl.prepareAsync();
		}
		catch (IllegalStateException e)
		{
			Norratia.Logger.error("Media player source could not be set.");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Norratia.Logger.error("Video data could not be read.");
			e.printStackTrace();
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		if (this.playerController != null)
			this.playerController.hideControls();

		if (this.playerControl != null)
		{
			// The position must be read before reset, which moves the wrapper to IDLE;
			// PlaybackHandler seeks back to it on the next start.
			this.playbackState = this.playerControl.getCurrentPosition();
			// After reset and release the wrapper is at END, and clearing both references makes
			// the handler's null check block any start.
			this.playerControl.reset();
			this.playerControl.release();
			this.playerControl = null;
			this.mediaPlayer = null;
		}
		this.paused = true;
		// Message 0 clears the handler's ready flag, so playback waits for a new prepared message.
		this.handler.sendEmptyMessage(0);
	}

	@Override
	public final void onShow()
	{
		super.onShow();

		((NorratiaActivity) this.activityRef.get()).getTabBar().showTabs();

		// Leaves fullscreen when the fragment is shown again, so the tabs and the web view come
		// back.
		if (this.playerController.isFullscreen())
			onPlaybackChanged(false);

	}

	/**
	 * Fullscreen hides the tabs and the web view, stretches the container and the main view to
	 * match the parent, and saves the main view's previous size. Normal mode restores that size
	 * and gives the container zero height with weight 3.
	 */
	@Override
	protected final void onPlaybackChanged(boolean fullscreen)
	{
		LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		View mainView = this.activityRef.get().findViewById(Norratia.getResourceIdByName("id", "norratia_main"));
		ViewGroup.LayoutParams mainParams = mainView.getLayoutParams();

		if (fullscreen)
		{
			((NorratiaActivity) this.activityRef.get()).getTabBar().hideTabs();
			this.bottomWebView.setVisibility(View.GONE);
			this.playerController.setFullscreen(true);
			videoParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			videoParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			this.savedWidth = mainParams.width;
			this.savedHeight = mainParams.height;
			mainParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mainParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		else
		{
			((NorratiaActivity) this.activityRef.get()).getTabBar().showTabs();
			this.bottomWebView.setVisibility(View.VISIBLE);
			this.playerController.setFullscreen(false);
			videoParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			videoParams.height = 0;
			videoParams.weight = 3;
			// The size is restored only when both values were saved, and then zeroed, so a second
			// exit from fullscreen keeps the current size.
			if ((this.savedWidth != 0) && (this.savedHeight != 0))
			{
				mainParams.width = this.savedWidth;
				mainParams.height = this.savedHeight;
				this.savedWidth = 0;
				this.savedHeight = 0;
			}
		}

		mainView.setLayoutParams(mainParams);
		this.videoContainer.setLayoutParams(videoParams);
	}

	public final synchronized void previousVideo()
	{
		// Does nothing at the first video, and for a single video, where the index is -1.
		if (this.videoIndex > 0)
		{
			this.videoIndex -= 1;
			playCurrentVideo();
		}
	}

	public final synchronized void nextVideo()
	{
		// With five videos, index 3 advances to 4. At index 4 the check 4 < 4 fails and the
		// activity's back action runs once.
		if (this.videoIndex < this.videoCount - 1)
		{
			this.videoIndex += 1;
			playCurrentVideo();
		}
		else if (!this.backPressed)
		{
			this.backPressed = true;
			this.getHostActivity().onBackPressed();
		}
	}

	/**
	 * Loads the entry at videoIndex, resets the wrapper and prepares the new URL, then updates the
	 * title and the details page. Playback starts later, from onPrepared through the handler.
	 */
	private void playCurrentVideo()
	{
		if (!TabItem.isLoggedIn())
		{
			new LoginRequiredDialog().show(this.activityRef.get().getFragmentManager(), null);
			return;
		}

		try
		{
			this.videoTitle = this.videoInfo.getJSONArray("videos").getJSONObject(this.videoIndex).getString("title");
			this.videoUrl = this.videoInfo.getJSONArray("videos").getJSONObject(this.videoIndex).getString("video_url");
			this.videoId = this.videoInfo.getJSONArray("videos").getJSONObject(this.videoIndex).getString("video_id");
			Norratia.Logger.info("  playing video...");
			Norratia.Logger.info("    index: " + this.videoIndex);
			Norratia.Logger.info("    title: " + this.videoTitle);
			Norratia.Logger.info("    url: " + this.videoUrl);
			Norratia.Logger.info("    id: " + this.videoId);
		}
		catch (JSONException e)
		{
			// On a JSON error, any field not yet read keeps its previous value, and that URL is
			// prepared.
			e.printStackTrace();
		}

		try
		{
			this.playerController.hideControls();
			// Clearing the ready flag first means nothing starts until onPrepared sends message 1
			// for the new clip.
			this.handler.sendEmptyMessage(0);
			// reset returns the wrapper to IDLE, the only state setDataSource accepts.
			this.playerControl.reset();
			this.playerControl.setDataSource(this.videoUrl);
			this.playerControl.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			new ErrorDialogFragment(Norratia.getString("norratiaNoVideoAvailable")).show(this.getHostActivity().getSupportFragmentManager(), "");
		}
		catch (IllegalStateException e)
		{
			// An IllegalStateException from the player leaves the screen through the activity's
			// back action.
			this.activityRef.get().onBackPressed();
		}

		this.playerController.setTitle(this.videoTitle + " - " + (this.videoIndex + 1) + "/" + this.videoCount);

		loadVideoInfo();
	}

	public void reload()
	{
	        loadVideoInfo();
	}

	private void loadVideoInfo() {
		ArrayList nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair("video_id", this.videoId));
		VideoInfoLoader.load(this.bottomWebView, "intermediateBottom", nameValuePairs);
	}

	@Override
	public final void onRefresh()
	{
		if (!TabItem.isLoggedIn())
		{
			new LoginRequiredDialog().show(this.activityRef.get().getFragmentManager(), null);
			return;
		}

		ArrayList nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair("video_id", this.videoId));

		// Pull-to-refresh stays off until PageLinkClient.onPageFinished turns it back on.
		this.bottomWebView.setIsRefreshable(false);
		VideoInfoLoader.load(this.bottomWebView, "intermediateBottom", nameValuePairs);
	}

	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
	{
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
				TabItem.showLoading(this.videoContainer);
				break;
			}
			case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
				TabItem.hideLoading(this.videoContainer);
				break;
			}
		}
		// Returning false reports the info as not handled; only buffering start and end toggle the
		// loading indicator.
		return false;
	}

	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		return this.playerControl.handleError(what);
	}

	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
	{
		this.textureView.setAspectRatio(width, height);
	}

	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
	{
		this.playerControl.setBufferPercentage(percent);
		this.playerController.updateProgress();
	}

	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// The state becomes COMPLETED first, so start and seekTo stay allowed. A set then moves to
		// the next video, or navigates back after the last one; a single video marks completion,
		// shows the controls and leaves fullscreen.
		this.playerControl.setCompleted();

		if (this.videoInfo.has("videos"))
			nextVideo();
		else
		{
			this.playerController.markCompleted();
			this.playerController.showControls();
			if (this.playerController.isFullscreen())
				onPlaybackChanged(false);
		}
	}

	public void onSeekComplete(MediaPlayer mediaPlayer)
	{
		this.playerControl.primeForPlayback();
		this.playerController.updateProgress();
	}

	public void onPrepared(MediaPlayer mediaPlayer)
	{
		TabItem.hideLoading(this.videoContainer);
		this.playerControl.setPrepared();
		// Message 1 marks the player ready and tries to start. If the surface texture is not there
		// yet, message 2 from onSurfaceTextureAvailable retries.
		this.handler.sendEmptyMessage(1);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		this.handler.sendEmptyMessage(2);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}

	/**
	 * Web view client for the details page. It turns pull-to-refresh back on when a page finishes,
	 * and it returns true for every URL, so the web view never loads a link on its own.
	 */
	final class PageLinkClient extends WebPageFragment.PageClient
	{
		private VideoPlayerFragment owner;

		PageLinkClient()
		{
			super();
			this.owner = VideoPlayerFragment.this;
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			this.owner.bottomWebView.setIsRefreshable(true);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher matcher = pattern.matcher(url);

			if ((!matcher.find()) || (matcher.group(1).length() <= 0))
				return true;

			Norratia.Logger.info("Link of type kc-" + matcher.group(2) + " clicked.");
			Norratia.Logger.info("  with content " + matcher.group(3));

			BaseFragment navigatedPage = null;

			if (matcher.group(2).equals("web"))
			{
				// Group 1 is the path between /api/ and the first ?, and group 2 is the query;
				// both must be non-empty. Example: a/api/profile/?target_user=u1 gives apiKey
				// profile/ and query target_user=u1.
				pattern = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
				matcher = pattern.matcher(matcher.group(3));

				if ((!matcher.find()) || (matcher.group(1).length() <= 0) || (matcher.group(2).length() <= 0))
					return true;

				String apiKey = matcher.group(1);
				// An unknown API path leaves fragmentType empty but still opens a profile when
				// target_user is present.
				String fragmentType = "";
				if ("profile/".equals(apiKey))
					fragmentType = "profile";
				else if ("follow/followinglist/".equals(apiKey))
					fragmentType = "following";
				else if ("follow/followerlist/".equals(apiKey))
					fragmentType = "followers";

				// Only the first target_user parameter with a value opens a profile; a key with no
				// "=" value is skipped.
				String[] parameters = matcher.group(2).split("&");

				int parametersCount = parameters.length;
				for (int i = 0; i < parametersCount; ++i)
				{
					String parameter = parameters[i];
					// split drops trailing empty strings, so target_user= gives a single part.
					String[] parameterParts = parameter.split("=");

					if ("target_user".equals(parameterParts[0]) && parameterParts.length > 1)
					{
						navigatedPage = new UserProfileFragment();
						Bundle args = new Bundle();
						args.putString("apiKey", fragmentType);
						args.putString("targetUser", parameterParts[1]);
						navigatedPage.setArgs(args);
						break;
					}
				}

			}
			else if (matcher.group(2).equals("require-signin"))
			{
				// The require-signin content is URL-decoded and shown as the sign-in dialog's
				// text.
				String text = Uri.decode(matcher.group(3));
				new SignInDialog((NorratiaActivity) this.owner.activityRef.get(), text).show(((NorratiaActivity) this.owner.activityRef.get()).getSupportFragmentManager(), null);
			}

			// Only the web type can set navigatedPage, and the login is checked before the profile
			// is pushed onto the tab stack.
			if (null != navigatedPage)
			{
				if (!TabItem.isLoggedIn())
				{
					new LoginRequiredDialog().show(this.owner.getHostActivity().getFragmentManager(), null);
					return true;
				}
				((NorratiaActivity) this.owner.activityRef.get()).getTabFragmentManager().pushFragment(navigatedPage);
			}

			return true;
		}
	}

	/**
	 * Runs on the looper of the thread that created the fragment: 0 clears the ready flag, 1 sets
	 * it and tries to start, and 2 only tries. It holds the fragment weakly.
	 */
	static final class PlaybackHandler extends Handler
	{
		private final WeakReference<VideoPlayerFragment> owner;
		private boolean surfaceReady = false;

		PlaybackHandler(VideoPlayerFragment pair)
		{
			this.owner = new WeakReference<VideoPlayerFragment>(pair);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			Norratia.Logger.info("handleMessage with msg.what: " + msg.what);

			switch (msg.what)
			{
				case 1:
					this.surfaceReady = true;
					// falls through
				case 2:
					tryStartPlayback();
					break;

				case 0:
					this.surfaceReady = false;
					break;
			}
		}

		private void tryStartPlayback()
		{
			VideoPlayerFragment fragment = (VideoPlayerFragment) this.owner.get();

			// Needs the prepared flag, a live wrapper and an existing surface texture; otherwise
			// the message is ignored and a later one retries.
			if (this.surfaceReady && fragment.playerControl != null && fragment.textureView.getSurfaceTexture() != null)
			{
				try
				{
					// A failed setSurface is only logged, and playback goes on without a video
					// surface.
					fragment.mediaPlayer.setSurface(new Surface(fragment.textureView.getSurfaceTexture()));
				}
				catch (Throwable e)
				{
					Norratia.Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
				}

				// Resumes from the position saved by onPause; 0, or the -1 returned in ERROR or
				// END, means no seek.
				if (fragment.playbackState > 0)
					fragment.playerControl.seekTo(fragment.playbackState);

				if (!fragment.paused)
					fragment.playerControl.start();

				fragment.paused = false;

				NorratiaActivity activity = (NorratiaActivity) fragment.activityRef.get();
				// If a tab other than homeTab is selected, playback is paused at once; otherwise
				// the controls are shown.
				if (activity.getTabBar().getSelectedTab() != fragment.homeTab)
					fragment.playerControl.pause();
				else
					fragment.playerController.showControls();

				NorratiaEvents.post(4);
			}
		}
	}
}
