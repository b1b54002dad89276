package com.norratia.android.ui.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.Norratia;
import com.norratia.android.ui.adapters.PlayerCallback;
import com.norratia.android.ui.views.AspectRatioSurfaceView;
import com.norratia.android.ui.views.MediaControllerView;
import com.norratia.android.ui.views.PullToRefreshListView;
import app.util.NorratiaUtils;

public class VideoPlayerFragment extends Fragment
        implements SurfaceHolder.Callback, PlayerCallback {
    protected FrameLayout videoContainer;
    protected View rootView;
    protected int playState = 0;
    protected AspectRatioSurfaceView surfaceView;
    protected PullToRefreshListView bottomList;
    protected MediaControllerView controller;

    // Inflates the player layout and hooks up the media controller and surface callback.
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_player"),
                container, false);
        videoContainer = (FrameLayout) rootView.findViewById(NorratiaUtils.getResourceId("id",
                "videoSurfaceContainer"));
        bottomList = (PullToRefreshListView) rootView.findViewById(NorratiaUtils.getResourceId(
                "id", "intermediateBottom"));
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public final boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN counts, so the controller toggles once per
                // touch rather than on every move or up event.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    toggleController();
                }
                // Returning true consumes the whole gesture, so views beneath the root never see
                // these touches.
                return true;
            }
        });
        controller = new MediaControllerView(getActivity());
        controller.setAnchorView(videoContainer);

        surfaceView =
                (AspectRatioSurfaceView) rootView.findViewById(NorratiaUtils.getResourceId("id",
                        "surface_view"));
        // Registering this fragment makes the empty surface callbacks below the hook for
        // subclasses; it is removed again in onDestroyView().
        surfaceView.getHolder().addCallback(this);
        return rootView;
    }

    // Detaches the surface callback when the view is torn down.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The holder is checked because onDestroyView() may run before the surface view was ever found.
        if (surfaceView != null && surfaceView.getHolder() != null) {
            surfaceView.getHolder().removeCallback(this);
        }
    }

    protected final void toggleController() {
        if (controller.isShowing()) {
            controller.hide();
        } else {
            // A timeout of 0 keeps the controller visible until the next touch hides it.
            controller.show(0);
        }
    }

    protected void onControllerVisibilityChanged(boolean visible) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public final void onReady() {
        // VideoWatchFragment calls onReady when onPause has released the player, which hides the
        // surface view, and onPlaybackFailure once playback has started, which shows it again.
        surfaceView.hide();
    }

    @Override
    public void onPlaybackFailure() {
        surfaceView.show();
    }
}
