/*
 * Plays one video inside a fragment. In onCreateView it reads the video description from the
 * "jsonString" argument, builds the player and controller, and calls the
 * initPlayerAndIntermediateBottom hook, which subclasses override to fill the bottom area. It then
 * starts asynchronous preparation of currVideoUrl. Playback begins only when PlayerStateHandler
 * has seen both the prepared message (1) and the surface message (2). createSurfaceView and the
 * surface callbacks send message 2, and sendPreparedMsg sends message 1. The handler pauses the
 * player again if the user has switched tabs in the meantime.
 */
package com.norratia.android;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.norratia.android.ui.views.MediaControllerView;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

/**
 * This is the fragment which plays videos. Others may inherit from this
 * one and customize the bottom section's appearance and behaviour.
 */
public class PlayerFragment extends Fragment implements SurfaceHolder.Callback
{
	/**
	 * Every readiness signal goes through this handler as message 0, 1 or 2, so the signals are
	 * combined in order on the thread that created it.
	 */
	private Handler startHandler;
	/**
	 * Recreated whenever the video's aspect ratio changes; stays null until createSurfaceView is
	 * first called.
	 */
	private AspectRatioSurfaceView videoSurface;

    protected PlayerFragmentMediaPlayer player;
	protected MediaControllerView controllerView;
	protected View rootView;
	private FrameLayout surfaceContainer;
	protected ClickCorrectWebView intermediateBottom;

	protected JSONObject jsonData;
	protected String currVideoUrl;
	protected int currVideoIndex;
	protected int numVideosInPlaylist;
    protected String currVideoTitle, currVideoId;
    
    /**
     * Tab that was current when the view was created; stays -1 when the host is not a
     * NorratiaActivity.
     */
    private int currentTab = -1;

	public PlayerFragment()
	{
		super();
		
		startHandler = new PlayerStateHandler(this);
	}
    
    /**
     * Starts the player once it is both prepared (1) and has a surface (2).
     */
    static final class PlayerStateHandler extends Handler {

        /**
         * Held weakly so pending messages do not keep a destroyed fragment reachable.
         */
        private final WeakReference<PlayerFragment> fragment;
        /**
         * Bit field: bit 1 means prepared and bit 2 means a surface is ready. The value 3 means
         * both, and playback starts.
         */
        private int readyState;
        
        PlayerStateHandler(PlayerFragment fragment) {
            super();
            this.fragment = new WeakReference<PlayerFragment>(fragment);
            readyState = 0;
        }
        
        @Override public final void handleMessage(Message msg)
        {
            Norratia.Logger.verbose("handleMessage with msg.what: " + msg.what);
            final PlayerFragment frag = fragment.get();

            // Message 0 clears both bits. Messages 1 and 2 OR in their bit, so repeated messages
            // of one kind do not advance the state.
            switch (msg.what) {
            case 0:
                readyState = 0;
                break;

            case 1:
                readyState |= 1;
                break;

            case 2:
                readyState |= 2;

                // Attaches the display only while the surface is visible. A hidden fragment still
                // records bit 2 but binds no holder.
                if (frag.videoSurface.getVisibility() == View.VISIBLE)
                {
                    frag.player.setDisplay(frag.videoSurface.getHolder());
                    int pos = frag.player.getCurrentPosition();
                    // Seeking to the current position while paused makes the newly attached
                    // surface show that frame.
                    if (pos >= 0 && !frag.player.isPlaying()) {
                        frag.player.seekTo(pos);
                    }
                }
                break;
            }

            Norratia.Logger.verbose("handler state is now " + readyState);
            // Example: message 1 sets the state to 1, then message 2 sets it to 1 | 2 = 3, so the
            // player starts. With only message 2 the state stays at 2.
            if (readyState == 3)
            {
                Norratia.Logger.verbose("handler starting player");
                frag.player.start();
                
                FragmentActivity activity = frag.getActivity();
                if (activity instanceof NorratiaActivity) {
                    NorratiaActivity k = (NorratiaActivity) activity;
                    
                    // If the user switched to another tab while waiting to
                    // play the video, pause the playback.
                    if (k.getTabFragmentManager().getCurrentTab() != frag.currentTab) {
                        frag.player.pause();
                    }
                }
                // Clears the state after starting, so a later start needs a fresh prepared message
                // and surface message.
                readyState = 0;
            }
        }
    }

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
	    FragmentActivity activity = getActivity();
	    if( activity instanceof NorratiaActivity) {
	        currentTab = ((NorratiaActivity) getActivity()).getTabFragmentManager().getCurrentTab();
	    }
	    
	    rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_player"), container, false);
	    
	    Bundle extra = getArguments();
	    try {
            // A missing argument gives the empty string, which JSONObject cannot parse, so that
            // case also shows the no-video dialog.
            jsonData = new JSONObject(extra.getString("jsonString", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            jsonData = new JSONObject();
            MessageDialogFragment dialog = new MessageDialogFragment(NorratiaUtils.getString("norratiaNoVideoAvailable"), NorratiaUtils.getString("norratiaCantBeLoaded"));
            dialog.show(getActivity().getSupportFragmentManager(), "");
            // Returns before the player is created, so player and controllerView stay null in this
            // case.
            return rootView;
        }
	    
        surfaceContainer = (FrameLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "videoSurfaceContainer"));

        intermediateBottom = (ClickCorrectWebView) rootView.findViewById(NorratiaUtils.getResourceId("id", "intermediateBottom"));
        
        controllerView = new MediaControllerView(getActivity());
        player = new PlayerFragmentMediaPlayer(this);
        
        // The base hook returns false, so a plain PlayerFragment stops here with no touch handling
        // and no data source. Subclasses must return true to go on.
        if(!initPlayerAndIntermediateBottom())
        {
        	return rootView;
        }
        
        surfaceContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override public boolean onTouch(View v, MotionEvent event)
            {
                // Acts on ACTION_DOWN only: it toggles the controller, calling show() while
                // playing and show(0) while paused.
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    if ( controllerView.isShowing()) {
                        controllerView.hide();
                    }
                    else {
                    	if (player.isPlaying())
                    		controllerView.show();
                    	else
                    		controllerView.show(0);
                    }
                }
                return true;
            }
        });

		// Consume all touches on the root view.
		rootView.setOnTouchListener(new View.OnTouchListener()
		{
            @Override public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // Register the fragment with the activity.
        if( getActivity() instanceof ReplayActivity )
        {
            ((ReplayActivity) getActivity()).setFragment(this);
        }
        
        // prepareAsync returns at once. Bit 1 is set only when sendPreparedMsg is called.
        try {
            player.setDataSource(currVideoUrl);
            player.prepareAsync();
        }
        catch( IllegalStateException ise )
        {
            Norratia.Logger.error("Media player source could not be set.");
            ise.printStackTrace();
        }
        catch( IOException ioe ) {
            Norratia.Logger.error("Video data could not be read.");
            ioe.printStackTrace();
        }

		return rootView;
	}

    protected void setFullScreen( boolean setFullScreen )
    {
        
    }

    protected void handleVideoCompletion()
    {
        
    }

    protected boolean initPlayerAndIntermediateBottom()
    {
    	return false;
    }

	/**
	 * Example: 1280x720 gives a ratio of about 1.778, and a height of 0 gives -1. A new surface is
	 * made only when none exists or the ratio differs.
	 */
	public void createSurfaceView(int vWidth, int vHeight)
	{
		double newAspectRatio = -1;
		if (vHeight > 0) // avoid dividing by zero
			newAspectRatio = ((double) vWidth) / vHeight;

		if (videoSurface == null || videoSurface.getAspectRatio() != newAspectRatio)
		{
			Norratia.Logger.verbose("Creating new SurfaceView...");

			if (videoSurface != null)
			{
				Norratia.Logger.verbose("New aspect ratio: " + newAspectRatio +
					", old aspect ratio: " + videoSurface.getAspectRatio());
			}

			videoSurface = new AspectRatioSurfaceView(getActivity(), vWidth, vHeight);
			videoSurface.getHolder().addCallback(this);
			// The fixed id lets the next call find and remove the surface it replaces.
			videoSurface.setId(123456);
			View oldView = surfaceContainer.findViewById(123456);
			if (oldView != null)
			{
				surfaceContainer.removeView(oldView);
			}
			// Index 0 places the surface beneath the container's other children.
			surfaceContainer.addView(videoSurface, 0,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
		}
		else
		{
			// A reused surface gets no new surfaceCreated callback, so the surface signal is sent
			// here instead.
			startHandler.sendEmptyMessage(2);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		// Fires for each newly created surface; this is how a surface made in createSurfaceView
		// reports bit 2.
		startHandler.sendEmptyMessage(2);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
	}

    public void pausePlayer() {
        player.pause();
    }

	@Override
	public void onHiddenChanged(boolean hidden)
	{
	    // Uses INVISIBLE rather than GONE. Message 2 checks for VISIBLE before attaching the
	    // display.
	    if (videoSurface != null)
	    {
	    	// hide the surface along with the fragment
	    	if (hidden) videoSurface.setVisibility(View.INVISIBLE);
	    	else videoSurface.setVisibility(View.VISIBLE);
		}
	    super.onHiddenChanged(hidden);
	}

	@Override
    public void onPause()
    {
	    super.onPause();
	    
	    // Only for onPause, not for onDetach, do you pause the player.
	    if (player != null && player.canPause())
        {
            player.pause();
        }
    }
	
	@Override
	public void onDetach()
    {
        super.onDetach();
        
        // Pending controller messages are removed before the player is released.
        if (controllerView != null)
        {
        	controllerView.removeHandlerMessages();
        }
        
        if (player != null) {
            // reset comes before release, and player is not set to null afterwards.
            player.reset();
            player.release();
        }
    }

    public FrameLayout getVideoSurfaceContainer()
    {
        return surfaceContainer;
    }
    
    public AspectRatioSurfaceView getVideoSurface()
    {
        return videoSurface;
    }
    
    public MediaControllerView getControllerView()

    {
        return controllerView;
    }

    public void resetStartHandler()
    {
        // Clears both readiness bits, for example before a new video is prepared.
        startHandler.sendEmptyMessage(0);
    }

    public void sendPreparedMsg()
    {
        // Supplies bit 1. Once a surface has also been signalled, playback starts.
        startHandler.sendEmptyMessage(1);
    }
}
