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

import compat.support.app.fragment.BaseFragment;
import compat.support.app.resources.ResourceHelper;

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

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        rootView = inflater.inflate(ResourceHelper.getResourceId("layout", "z_norratia_fragment_player"), container, false);
        surfaceContainer = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId("id", "videoSurfaceContainer"));

        listView = (PullToRefreshListView) rootView.findViewById(ResourceHelper.getResourceId("id", "intermediateBottom"));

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
     * Hook for subclasses; the base class ignores visibility changes.
     */
    protected void onControlsVisibilityChanged(boolean showing)
    {
        // Do nothing
    }

    /* Playback controls anchored to the video surface container */
    protected MediaControllerView mediaController;
}
