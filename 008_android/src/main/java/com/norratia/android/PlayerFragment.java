/*
 * Hosts a MediaPlayerController on a SurfaceView and starts playback only once the player is
 * prepared and the surface exists, in whichever order those happen. onCreateView parses the JSON
 * arguments, builds the controller overlay and player, and lets a subclass fill in the video
 * fields through initPlayerAndIntermediateView. It then begins async preparation of currVideoUrl.
 * The two readiness signals arrive as handler messages 1 and 2, which PlayerHandler combines;
 * subclasses customise title, layout and completion through the protected hooks.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends Fragment implements
		SurfaceHolder.Callback {
	private FrameLayout surfaceContainer;
	private VideoSurfaceView videoSurface;
	/**
	 * Gates playback start; messages 0, 1 and 2 reset the state, mark the player prepared and mark
	 * the surface ready.
	 */
	private Handler handler = new PlayerHandler(this);

	protected View rootView;
	protected JSONObject jsonData;

	protected MediaPlayerController player;
	protected ClickCorrectWebView intermediateView;
	protected VideoControllerView controllerView;

	protected int currVideoIndex;
	protected int numVideosInPlaylist;
	protected String currVideoTitle;
	protected String currVideoUrl;
	protected String currVideoId;

	static final class PlayerHandler extends Handler {
		/**
		 * Weak so that pending messages do not keep a detached fragment alive.
		 */
		private final WeakReference<PlayerFragment> fragmentRef;
		// Bit 0: player prepared, bit 1: surface ready; playback starts once both are set.
		private int state;

		PlayerHandler(PlayerFragment fragment) {
			fragmentRef = new WeakReference<PlayerFragment>(fragment);
			state = 0;
		}

		@Override
		public final void handleMessage(Message msg) {
			Norratia.debugLog("handleMessage with msg.what: " + msg.what);
			PlayerFragment fragment = fragmentRef.get();
			switch (msg.what) {
			case 0:
				state = 0;
				break;
			case 1:
				state |= 1;
				break;
			case 2:
				state |= 2;
				// The holder is attached whenever the surface bit is set, so the player has a
				// display before the start below.
				fragment.player.setDisplay(fragment.videoSurface.getHolder());
				break;
			}
			Norratia.debugLog("handler state is now " + state);
			// Example: prepared (1) then surface (2) gives state 1 then 3 and starts; the reverse
			// order gives 2 then 3, so either arrival order works.
			if (state == 3) {
				Norratia.debugLog("handler starting player");
				fragment.player.start();
				FragmentActivity activity = fragment.getActivity();
				if (activity instanceof NorratiaActivity) {
					NorratiaActivity norratiaActivity = (NorratiaActivity) activity;
					String watchText = norratiaActivity
							.getWatchText();
					String currTabText = norratiaActivity
							.getCurrentTabText();
					// When the host's current tab is not the watch tab, playback is started and at
					// once paused.
					if (!currTabText.equals(watchText)) {
						fragment.player.pause();
					}
				}
				// Resetting means a later start needs both signals again.
				state = 0;
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int playerID = Norratia.getResourceId("layout", "z_norratia_fragment_player");
		rootView = inflater.inflate(playerID, container, false);
		Bundle args = getArguments();
		try {
			jsonData = new JSONObject(args.getString("jsonString", ""));
		} catch (JSONException e1) {
			// On unparseable JSON the fragment shows an error dialog and returns the bare layout
			// with no player created.
			e1.printStackTrace();
			jsonData = new JSONObject();
			ErrorDialogFragment packDlg = new ErrorDialogFragment(
					"No Video Available", "That video can't be loaded right now.");
			packDlg.show(getActivity().getSupportFragmentManager(), "");
			return rootView;
		}
		surfaceContainer = (FrameLayout) rootView
				.findViewById(Norratia.getResourceId("id", "videoSurfaceContainer"));
		// Controller and player must exist before the hook below, since subclasses configure both
		// inside it.
		controllerView = new VideoControllerView(getActivity());
		player = new MediaPlayerController(this);
		// The base hook returns false, so only a subclass that fills the video fields reaches the
		// listeners and preparation below.
		if (!initPlayerAndIntermediateView()) {
			return rootView;
		}
		// A touch down hides the controller if it is shown and otherwise shows it, using show(0)
		// when the player is not playing.
		surfaceContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if (controllerView.isShowing()) {
						controllerView.hide();
					} else if (player.isPlaying()) {
						controllerView.show();
					} else {
						controllerView.show(0);
					}
				}
				return true;
			}
		});
		// Consumes every touch on the root so it does not reach views underneath the fragment.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		if (getActivity() instanceof ReplayActivity) {
			ReplayActivity replayActivity = (ReplayActivity) getActivity();
			replayActivity.setFragment(this);
		}
		try {
			// Preparation finishes asynchronously; the handler starts playback only after state
			// reaches 3.
			player.setDataSource(currVideoUrl);
			player.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ErrorDialogFragment errDlg = new ErrorDialogFragment(
					"Media Player Error",
					"The media player source could not be set.");
			errDlg.show(getActivity()
					.getSupportFragmentManager(), "");
		} catch (IOException e) {
			e.printStackTrace();
			ErrorDialogFragment errDlg = new ErrorDialogFragment(
					"Media Player Error", "The video data could not be read.");
			errDlg.show(getActivity()
					.getSupportFragmentManager(), "");
		}
		return rootView;
	}

	protected boolean initPlayerAndIntermediateView() {
		return false;
	}

	protected void setFullScreen(boolean fullscreen) {
	}

	protected void handleVideoCompletion() {
	}

	public void createSurfaceView(int videoWidth, int videoHeight) {
		// A non-positive height leaves the ratio at -1.
		double aspectRatio = -1.0;
		if (videoHeight > 0) {
			aspectRatio = (double) videoWidth / videoHeight;
		}
		// With the same ratio the existing surface is kept, and because no new surfaceCreated
		// callback will come, the surface-ready message is sent directly. Example: 1920x1080 and
		// then 1280x720 both give 1.777..., so the view is reused.
		if (videoSurface != null
				&& videoSurface.getAspectRatio() == aspectRatio) {
			handler.sendEmptyMessage(2);
			return;
		}
		Norratia.debugLog("Creating new SurfaceView...");
		if (videoSurface != null) {
			Norratia.debugLog("New aspect ratio: " + aspectRatio
					+ ", old aspect ratio: " + videoSurface.getAspectRatio());
		}
		videoSurface = new VideoSurfaceView(getActivity(), videoWidth,
				videoHeight);
		videoSurface.getHolder().addCallback(this);
		// The fixed id lets the next call find and remove this view from the container.
		videoSurface.setId(123456);
		View oldSurfaceView = surfaceContainer.findViewById(123456);
		if (oldSurfaceView != null) {
			surfaceContainer.removeView(oldSurfaceView);
		}
		// Index 0 places the surface first in the FrameLayout, so later children draw above it.
		surfaceContainer.addView(videoSurface, 0,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER));
	}

	public void setVideoDims(int videoWidth, int videoHeight) {
		videoSurface.setVideoSize(videoWidth, videoHeight);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Sets the surface-ready bit through message 2.
		handler.sendEmptyMessage(2);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void pausePlayer() {
		player.pause();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (player != null && player.canPause()) {
			player.pause();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Each null check covers a fragment whose onCreateView returned before creating the
		// controller or player.
		if (controllerView != null) {
			controllerView.removeHandlerMessages();
		}
		if (player != null) {
			player.reset();
			player.release();
		}
	}

	public LinearLayout getIntermediateViewContainer() {
		return (LinearLayout) rootView.findViewById(Norratia.getResourceId("id",
				"intermediateViewContainer"));
	}

	public FrameLayout getVideoSurfaceContainer() {
		return surfaceContainer;
	}

	public VideoSurfaceView getVideoSurface() {
		return videoSurface;
	}

	public VideoControllerView getControllerView() {
		return controllerView;
	}

	public void resetStartHandler() {
		handler.sendEmptyMessage(0);
	}

	public void sendPreparedMsg() {
		// Sets the prepared bit; if the surface bit is already set, playback starts.
		handler.sendEmptyMessage(1);
	}
}
