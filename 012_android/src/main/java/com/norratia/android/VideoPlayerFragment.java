/*
 * Base fragment for video playback. onCreateView inflates the player layout, parses the
 * "jsonString" argument into videoJson, lets the subclass fill in the video through initVideoData,
 * then sets the player source and prepares it. Playback starts only after PlayerHandler has
 * received both an audio-ready signal (1, from onAudioReady) and a surface-ready signal (2, from
 * updateSurface or onSurfaceTextureAvailable); message 0 clears both. updateSurface builds a new
 * AspectRatioTextureView only when the aspect ratio changes. Subclasses hook in through
 * onFullscreenChanged, onPlayerReady and initVideoData, while onPause pauses the player and
 * onDetach releases it.
 */
package com.norratia.android;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.norratia.android.ui.views.MediaControllerView;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

public class VideoPlayerFragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * A static class with a WeakReference, so queued messages do not keep the fragment itself
     * reachable.
     */
    static final class PlayerHandler extends Handler {
        private final WeakReference<VideoPlayerFragment> fragmentRef;
        /**
         * Bit 1 marks audio ready and bit 2 marks the surface ready; the value 3 means both have
         * arrived, in either order.
         */
        private int readyFlags;

        PlayerHandler(VideoPlayerFragment fragment) {
            fragmentRef = new WeakReference<VideoPlayerFragment>(fragment);
            readyFlags = 0;
        }

        @Override
        public final void handleMessage(Message msg) {
            Norratia.Logger.verbose("handleMessage with msg.what: " + msg.what);

            VideoPlayerFragment fragment = fragmentRef.get();

            switch (msg.what) {

                case 0:

                    readyFlags = 0;
                    break;
                case 1:

                    readyFlags |= 1;
                    break;
                case 2:

                    readyFlags |= 2;
                    try {
                        // The flag is set before this try, so if attaching the surface fails,
                        // playback can still start with audio only.
                        fragment.mediaPlayer.setSurface(new Surface((fragment.videoSurface.getSurfaceTexture())));
                    } catch (Throwable e) {
                        Norratia.Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
                    }
                    break;
            }
            Norratia.Logger.verbose("handler state is now " + readyFlags);

            // Playback starts once both flags (1 and 2) have been set
            if (readyFlags == 3) {
                Norratia.Logger.verbose("handler starting player");
                fragment.mediaPlayer.start();

                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof NorratiaActivity) {
                    NorratiaActivity kActivity = (NorratiaActivity) activity;
                    TabItem currentTab = kActivity.getTabBar().getSelectedTab();
                    // If another tab was selected after this fragment was created, playback is
                    // started and then paused at once.
                    if (currentTab != fragment.tabBarItem) {
                        fragment.mediaPlayer.pause();
                    }

                    AnalyticsManager.trackEvent(4);
                } else if (activity instanceof ReplayActivity) {
                    AnalyticsManager.trackEvent(2);
                }

                // Cleared after starting, so the next playback again needs both signals.
                readyFlags = 0;
            }
        }
    }

    protected int videoCount;
    protected int videoIndex;

    protected String title;
    protected String videoUrl;
    protected String videoId;
    protected JSONObject videoJson;

    protected MediaControllerView playerControls;
    protected MediaPlayerController mediaPlayer;

    private FrameLayout videoContainer;
    protected CustomWebView bottomWebView;

    private Handler handler = new PlayerHandler(this);

    /**
     * The tab that was selected when the view was created, compared later to decide whether to
     * pause.
     */
    private TabItem tabBarItem = null;

    private AspectRatioTextureView videoSurface;

    protected View fragmentView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        if (activity instanceof NorratiaActivity) {
            tabBarItem = ((NorratiaActivity) getActivity()).getTabBar().getSelectedTab();
        }

        fragmentView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_player"), container, false);

        Bundle args = getArguments();
        try {
            // A missing argument becomes "", which fails to parse; the early return leaves
            // mediaPlayer null, and onPause and onDetach check for that.
            videoJson = new JSONObject(args.getString("jsonString", ""));
        } catch (JSONException je) {
            je.printStackTrace();

            videoJson = new JSONObject();

            new MessageDialogFragment(NorratiaUtils.getString("norratiaNoVideoAvailable"), NorratiaUtils.getString("norratiaCantBeLoaded"))
                    .show(getActivity().getSupportFragmentManager(), "");
            return fragmentView;
        }

        videoContainer = (FrameLayout) fragmentView.findViewById(NorratiaUtils.getResourceId("id", "videoSurfaceContainer"));
        bottomWebView = (CustomWebView) fragmentView.findViewById(NorratiaUtils.getResourceId("id", "intermediateBottom"));

        playerControls = new MediaControllerView(getActivity());

        mediaPlayer = new MediaPlayerController(this);

        // The base version returns false, so setup here continues only when a subclass succeeds;
        // the player is created but gets no source.
        boolean dataWasInitialized = initVideoData();
        if (!dataWasInitialized) {
            return fragmentView;
        }

        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each touch-down toggles the controls; while paused they are shown with show(0),
                // and during playback with show().
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (playerControls.isShowing()) {
                        playerControls.hide();
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            playerControls.show();
                        } else {
                            playerControls.show(0);
                        }
                    }

                }
                return true;
            }
        });

        // The fragment's root consumes every touch so it does not fall through to views beneath
        // it.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        FragmentActivity baseActivity = getActivity();
        if (baseActivity instanceof ReplayActivity) {
            ReplayActivity replayActivity = (ReplayActivity) baseActivity;
            replayActivity.setFragment(this);
        }

        // Source or prepare errors are only logged, and the view is still returned.
        try {
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            Norratia.Logger.error("Media player source could not be set.");
            e.printStackTrace();
        } catch (IOException e) {
            Norratia.Logger.error("Video data could not be read.");
            e.printStackTrace();
        }
        // Requests hardware acceleration for the window, which TextureView needs in order to draw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        return fragmentView;
    }

    protected void onFullscreenChanged(boolean fullscreen) { }
    protected void onPlayerReady() { }
    protected boolean initVideoData() { return false; }

    public final void updateSurface(int width, int height) {

        // Stays -1 when the height is 0 or less; 1280 by 720 gives about 1.778.
        double aspectRatio = -1;
        if (height > 0) {
            aspectRatio = (double) width / height;
        }

        // The doubles are compared exactly; if the ratio is the same, the existing surface is
        // reused and only the surface-ready signal is sent.
        if (videoSurface != null && videoSurface.getAspectRatio() == aspectRatio) {

            handler.sendEmptyMessage(2);
            return;
        }

        Norratia.Logger.verbose("Creating new SurfaceView...");
        if (videoSurface != null) {
            Norratia.Logger.verbose("New aspect ratio: " + aspectRatio + ", old aspect ratio: " + videoSurface.getAspectRatio());
        }
        videoSurface = new AspectRatioTextureView(getActivity(), width, height);
        videoSurface.setSurfaceTextureListener(this);
        // The fixed id lets this lookup find the previous surface, which is already in the
        // container while the new one is not yet added.
        videoSurface.setId(123456);

        View oldVideoSurface = videoContainer.findViewById(videoSurface.getId());
        if (oldVideoSurface != null) {
            videoContainer.removeView(oldVideoSurface);
        }

        // Inserted at index 0, so it sits behind the container's other children.
        videoContainer.addView(videoSurface, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        handler.sendEmptyMessage(2);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    @Override
    public final void onPause() {
        super.onPause();

        // The null check covers an onCreateView that returned before the player was created.
        if (mediaPlayer != null && mediaPlayer.canPause()) {
            mediaPlayer.pause();
        }

    }

    public final FrameLayout getVideoContainer() {
        return videoContainer;
    }

    public final MediaControllerView getPlayerControls() {
        return playerControls;
    }

    @Override
    public final void onDetach() {
        super.onDetach();


        if (playerControls != null) {
            playerControls.removeHandlerMessages();
        }

        if (mediaPlayer != null) {
            // reset is called before release, and pending control messages are removed first.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    public final void resetPlayerState() {
        handler.sendEmptyMessage(0);
    }

    public final void onAudioReady() {
        handler.sendEmptyMessage(1);
    }

    protected static String toPlainHttp(String url) {
        return url.replaceFirst("^https", "http");
    }
}
