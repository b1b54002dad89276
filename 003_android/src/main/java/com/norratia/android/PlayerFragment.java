package com.norratia.android;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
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
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends a.a.a.a.KC_e implements
    TextureView.SurfaceTextureListener {
  protected View rootView;

  private FrameLayout videoSurfaceContainer;
  protected CustomWebView webView;
  private VideoTextureView videoSurface;
  protected MediaPlayerController mediaController;
  protected PlayerControls controls;

  protected JSONObject json;
  protected String videoUrl;
  protected String videoId;
  protected String title;
  protected int currentIndex;
  protected int videoCount;

  private TabBarItem tabBarTab = null;
  /**
   * Handler holds the fragment only weakly, so queued messages do not keep a closed fragment
   * alive.
   */
  private Handler handler = new PlayerHandler(this);

  protected static String toHttp(String url) {
    // Only a leading "https" is replaced; other URLs pass through unchanged.
    return url.replaceFirst("^https", "http");
  }

  /**
   * Does some setup-y things to start off with, then calls hook methods that
   * read and set up subclass-specific data. This method is final and the hooks
   * are protected so that all the stuff done here is run, and subclasses have
   * the opportunity to add whatever things they need.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // remember the tab this fragment was opened in
    a.a.a.a.KC_f act = h();
    if (act instanceof NorratiaActivity) {
      tabBarTab = ((NorratiaActivity) h()).getTabBar().getCurrentTab();
    }

    rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_player"), container, false);

    Bundle args = g();
    try {
      // A missing argument becomes "", which fails to parse and takes the error path below.
      json = new JSONObject(args.getString("jsonString", ""));
    } catch (JSONException e) {
      e.printStackTrace();
      json = new JSONObject();
      (new ErrorDialog(Norratia.getString("norratiaNoVideoAvailable"),
          Norratia.getString("norratiaCantBeLoaded"))).a(h().getSupportFragmentManager(), "");
      // Returns before the container, web view and controller fields are set, so later callbacks
      // may find them null.
      return rootView;
    }

    videoSurfaceContainer = (FrameLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "videoSurfaceContainer"));
    webView = (CustomWebView) rootView.findViewById(Norratia.getResourceIdByName("id", "intermediateBottom"));

    controls = new PlayerControls(h());
    mediaController = new MediaPlayerController(this);

    // The base hook returns false, so without a subclass override no video is loaded.
    if (!setUpContent()) {
      return rootView; // subclass could not set up its content
    }

    videoSurfaceContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          if (controls.isShowing()) {
            controls.hide();
          } else if (mediaController.isPrepared()) {
            controls.show();
          } else {
            // Before the player is prepared the controls are shown with 0, unlike the plain show
            // used once it is ready.
            controls.show(0);
          }
        }
        return true;
      }
    });

    // ignore screen touches when not on the video
    rootView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return true;
      }
    });

    // let ReplayActivity know about this fragment
    if (h() instanceof ReplayActivity) {
      ((ReplayActivity) h()).setFragment(this);
    }

    // begin loading video data
    try {
      mediaController.setDataSource(videoUrl);
      mediaController.prepare();
    } catch (IllegalStateException e) {
      Norratia.NorratiaLog.error("Media player source could not be set.");
      e.printStackTrace();
    } catch (IOException e) {
      Norratia.NorratiaLog.error("Video data could not be read.");
      e.printStackTrace();
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      h().getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    return rootView;
  }

  /**
   * Subclasses should do/prepare everything specific to them, like populating
   * video properties and determining what is in webView's bottom half, and
   * initializing listeners and callbacks.
   *
   * @return true if all is well; false if there was a problem and the activity
   *         or fragment should just bomb out and finish.
   */
  protected boolean setUpContent() {
    return false;
  }

  /**
   * Puts a new texture view for the given video size into the container,
   * unless the current one already has the same aspect ratio.
   */
  public final void configureSurface(int videoWidth, int videoHeight) {
    // A height of 0 or less gives -1, so a zero-height video never matches a real ratio and always
    // gets a new view.
    double aspectRatio = videoHeight > 0 ? (double) videoWidth / videoHeight : -1;
    if (videoSurface == null || videoSurface.getAspectRatio() != aspectRatio) {
      Norratia.NorratiaLog.verbose("Creating new SurfaceView...");
      if (videoSurface != null) {
        Norratia.NorratiaLog.verbose("New aspect ratio: " + aspectRatio + ", "
            + "old aspect ratio: " + videoSurface.getAspectRatio());
      }
      // set up videoSurface with that aspect ratio
      videoSurface = new VideoTextureView(h(), videoWidth, videoHeight);
      videoSurface.setSurfaceTextureListener(this);
      // The fixed id lets the next call find and remove the previous texture view.
      videoSurface.setId(123456);

      View oldVideoView = videoSurfaceContainer.findViewById(123456);
      if (oldVideoView != null) {
        videoSurfaceContainer.removeView(oldVideoView);
      }
      // Index 0 puts the video beneath any other children of the container, such as overlays.
      videoSurfaceContainer.addView(videoSurface, 0, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
          Gravity.CENTER));
    } else {
      // Same ratio: the existing surface is kept, so readiness is signalled straight away instead
      // of waiting for a new surface texture.
      handler.sendEmptyMessage(2);
    }
  }

  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    handler.sendEmptyMessage(2);
  }

  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Returning false means the view does not release the SurfaceTexture itself.
    return false;
  }

  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  /**
   * Collects state bits from messages 1 and 2 (message 0 clears them) and
   * starts the player once both are set.
   */
  static final class PlayerHandler extends Handler {
    private final WeakReference<PlayerFragment> fragmentRef;
    private int state;
    PlayerHandler(PlayerFragment fragment) {
      fragmentRef = new WeakReference<PlayerFragment>(fragment);
      state = 0;
    }

    @Override
    public final void handleMessage(Message msg) {
      Norratia.NorratiaLog.verbose("handleMessage with msg.what: " + msg.what);
      PlayerFragment fragment = fragmentRef.get();
      switch (msg.what) {
        case 0:
          // Message 0 comes from showControls, message 1 from hideControls and message 2 when a
          // surface is ready.
          state = 0;
          break;
        case 1:
          state |= 0x1;
          break;
        case 2:
          state |= 0x2;
          try {
            // Failure here leaves bit 2 set, so playback can still start with sound only.
            fragment.mediaController.setSurface(new Surface(fragment.videoSurface.getSurfaceTexture()));
          } catch (Throwable e) {
            Norratia.NorratiaLog.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
          }
          break;
      }

      Norratia.NorratiaLog.verbose("handler state is now " + state);

      // 3 means both bits 0x1 and 0x2 are set; state is cleared afterwards, so starting again
      // needs both signals again.
      if (state == 3) {
        Norratia.NorratiaLog.verbose("handler starting player");
        fragment.mediaController.start();

        a.a.a.a.KC_f activity = fragment.h();
        if (activity instanceof NorratiaActivity) {
          // pause player if we're switching tabs
          NorratiaActivity kcAct = (NorratiaActivity) activity;
          // Started and then paused at once if the user has moved to a different tab from the one
          // this fragment opened in.
          if (kcAct.getTabBar().getCurrentTab() != fragment.tabBarTab) {
            fragment.mediaController.pause();
          }
          DeviceState.setState(4);
        } else if (activity instanceof ReplayActivity) {
          DeviceState.setState(2);
          // leave it playing
        }
        state = 0;
      }
    }
  }

  @Override
  public final void q() {
    super.q();
    if (mediaController != null && mediaController.isPlaying()) {
      mediaController.pause();
    }
  }

  @Override
  public final void a() {
    super.a();
    if (controls != null) {
      controls.dismiss();
    }
    if (mediaController != null) {
      // Stopped before release so playback halts before the controller's resources go.
      mediaController.stop();
      mediaController.release();
    }
  }

  /**
   * Will be called when entering or exiting fullscreen mode. Responsible for
   * updating layout sizes and switching out buttons, and whatever other stuff
   * needs to be done when entering or exiting fullscreen.
   * 
   * @param isFullscreen
   *          whether or not we are now fullscreen.
   */
  protected void onFullscreenChanged(boolean isFullscreen) {
    // stub
  }

  public final FrameLayout getVideoSurfaceContainer() {
    return videoSurfaceContainer;
  }

  public final PlayerControls getControls() {
    return controls;
  }

  public final void showControls() {
    handler.sendEmptyMessage(0);
  }

  public final void hideControls() {
    handler.sendEmptyMessage(1);
  }

  /**
   * Hook for subclasses; does nothing here.
   */
  protected void onPlayerReady() {
    // stub, intended to be overridden
  }
}
