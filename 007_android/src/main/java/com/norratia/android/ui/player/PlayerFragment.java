package com.norratia.android.ui.player;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.ui.interfaces.VideoPlayerHost;
import com.norratia.android.ui.views.MediaControllerView;
import com.norratia.android.ui.views.PullToRefreshListView;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

/**
 * Base fragment that inflates the player layout and attaches a media controller to the video
 * surface container.
 */
public abstract class PlayerFragment extends BaseFragment implements VideoPlayerHost
{
    protected int position = 0;

    /* Frame containing the video surface */
    protected FrameLayout surfaceContainer;

    /* Listview containing the list elements below the video surface */
    protected PullToRefreshListView listView;

    /* Layout used as the root of the fragment */
    protected View rootView;

    /* View covering the video surface until playback can show it */
    protected View placeholder;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_player"), container, false);
        surfaceContainer = (FrameLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "videoSurfaceContainer"));

        placeholder = rootView.findViewById(NorratiaUtils.getResourceId("id", "placeholder"));

        listView = (PullToRefreshListView) rootView.findViewById(NorratiaUtils.getResourceId("id", "intermediateBottom"));

        // The root view consumes every touch, and a touch-down toggles the controls; without this,
        // taps on the player area would not reach the controller toggle.
        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    toggleControls();
                }
                // Returning true for all actions, not just ACTION_DOWN, keeps the rest of the
                // gesture from going to views behind the root.
                return true;
            }
        });

        // Created here rather than at field declaration because it needs the activity and the
        // surface container, both available only once the view is inflated.
        mediaController = new MediaControllerView(getActivity());
        mediaController.setAnchorView(surfaceContainer);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Requires onCreateView to have run, since mediaController is null before then.
     */
    protected final void toggleControls()
    {
        if (mediaController.isShowing())
        {
            mediaController.hide();
        }
        else
        {
            // A timeout of 0 keeps the controls visible until the next toggle rather than
            // auto-hiding.
            mediaController.show(0);
        }
    }

    /**
     * Hook for subclasses that lay the screen out for fullscreen playback; the base class keeps
     * its layout.
     */
    protected void setFullscreen(boolean fullscreen)
    {
        // Do nothing
    }

    /**
     * Hook for subclasses; the base class ignores visibility changes.
     */
    protected void onControlsVisibilityChanged(boolean showing)
    {
        // Do nothing
    }

    /* Playback controls anchored to the video surface container */
    public MediaControllerView mediaController;

}
