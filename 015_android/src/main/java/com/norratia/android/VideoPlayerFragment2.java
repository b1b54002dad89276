/*
 * Base player screen: builds the player layout, reads the video description as JSON from the
 * arguments, lets a tap show or hide a media controller anchored to the video container, and
 * registers itself for the texture view's surface events. The surface callbacks and
 * onPlaybackChanged are empty here and left to subclasses.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.ui.views.AspectRatioTextureView;
import com.norratia.android.ui.views.MediaControllerView;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

public class VideoPlayerFragment2 extends Fragment implements TextureView.SurfaceTextureListener {
	protected int playbackState = 0;
	protected JSONObject videoInfo;
	protected MediaControllerView playerController;
	protected FrameLayout videoContainer;
	protected AspectRatioTextureView textureView;
	protected CustomWebView bottomWebView;
	protected View rootView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		rootView = inflater.inflate(NorratiaUtils.getResourceId("layout",
				"z_norratia_fragment_player"), container,
		                            false);
		Bundle args = getArguments();
		// If the JSON under "jsonString" can't be parsed, videoInfo becomes an empty object, an
		// error dialog is shown and the method returns early, leaving videoContainer,
		// bottomWebView, playerController and textureView null, so later code that touches them
		// must allow for that.
		try {
			videoInfo = new JSONObject(args.getString("jsonString", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			videoInfo = new JSONObject();
			ErrorDialogFragment errorDialog = new ErrorDialogFragment(NorratiaUtils.getString("norratiaNoVideoAvailable"));
			errorDialog.show(getActivity().getFragmentManager(), "");
			return rootView;
		}

		videoContainer = (FrameLayout) rootView.findViewById(NorratiaUtils.getResourceId("id",
				"videoSurfaceContainer"));

		bottomWebView = (CustomWebView) rootView.findViewById(NorratiaUtils.getResourceId("id",
				"intermediateBottom"));

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN toggles the controller, but every event returns true, so the
				// root view consumes the whole gesture.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						togglePlayback();
					}
				}
				return true;
			}
		});

		playerController = new MediaControllerView(getActivity());

		playerController.setAnchorView(videoContainer);

		textureView = (AspectRatioTextureView) rootView.findViewById(NorratiaUtils.getResourceId(
				"id",
				"surface_view"));
		textureView.setSurfaceTextureListener(this);



		return rootView;

	}

	/**
	 * Only shows or hides the controller; it doesn't start or pause playback.
	 */
	protected final void togglePlayback() {
		if (playerController.isShowing()) {
			playerController.hide();
		} else {
			playerController.show(0);
		}
	}

	/**
	 * The ^ anchor limits the swap to a leading "https": a value starting with https gets http in
	 * its place, and other strings come back unchanged.
	 */
	protected static String toHttp(String url) {
		return url.replaceFirst("^https", "http");
	}

	protected void onPlaybackChanged(boolean isPlaying) {
		// override me
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells the TextureView not to release the SurfaceTexture itself, leaving
		// its release to other code.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
