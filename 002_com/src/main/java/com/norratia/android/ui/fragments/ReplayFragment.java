/*
 * Plays a replay video into a TextureView, with an optional separate voice track. Playback goes
 * through a ReplayPlayerControl that wraps one or two MediaPlayers and is also the media
 * controller's player. Playback can start only once the player is prepared and the surface texture
 * exists. These two events arrive in either order, so each one posts a message to PlaybackHandler,
 * which keeps flags and starts playback when both are set. onStart creates and prepares the
 * players. onStop saves the position, releases everything and marks the replay paused, so the next
 * start resumes at that position without playing.
 */
package com.norratia.android.ui.fragments;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.adapters.ReplayPlayerControl;
import com.norratia.android.ui.dialog.AlertMessageDialog;
import com.norratia.android.ui.player.PlayerFragment;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.AspectRatioTextureView;
import app.util.NorratiaUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * A replay fragment that handles showing the video and controlling the media player via replay
 * controls
 * 
 */
public final class ReplayFragment extends PlayerFragment implements MediaPlayer.OnBufferingUpdateListener,
                                                                       MediaPlayer.OnCompletionListener,
                                                                       MediaPlayer.OnErrorListener,
                                                                       MediaPlayer.OnInfoListener,
                                                                       MediaPlayer.OnPreparedListener,
                                                                       MediaPlayer.OnSeekCompleteListener,
                                                                       MediaPlayer.OnVideoSizeChangedListener,
                                                                       TextureView.SurfaceTextureListener
{
    /** Message handler for back end controller updates */
    static final class PlaybackHandler extends Handler
    {
        // weak so the handler does not keep the fragment alive
        private final WeakReference<ReplayFragment> fragmentRef;
        /**
         * Set by message 1 and cleared by messages 0 and 4; together with surfaceReady it decides
         * whether playback can start.
         */
        private boolean prepared = false;
        /**
         * Set by message 2 and cleared by messages 0 and 3.
         */
        private boolean surfaceReady = false;

        PlaybackHandler(ReplayFragment fragment)
        {
            fragmentRef = new WeakReference<ReplayFragment>(fragment);
        }

        public final void handleMessage(Message msg)
        {
            Norratia.Logger.verbose("handleMessage with msg.what: " + msg.what);
            // 0: released, 1: prepared, 2: surface available, 3: surface destroyed, 4: stopped
            switch (msg.what)
            {
                case 0:
                    prepared = false;
                    surfaceReady = false;
                    break;
                case 1:
                    prepared = true;
                    // Either event can arrive second, so each one checks whether the other has
                    // already happened.
                    startPlaybackIfReady();
                    break;
                case 2:
                    surfaceReady = true;
                    startPlaybackIfReady();
                    break;
                case 3:
                    surfaceReady = false;
                    break;
                case 4:
                    prepared = false;
                    break;
            }
        }

        private void startPlaybackIfReady()
        {
            ReplayFragment fragment = fragmentRef.get();
            // A live controller is also required, because onStop sets playback to null.
            if (prepared && surfaceReady && fragment.playback != null
                && fragment.textureView.getSurfaceTexture() != null)
            {
                try
                {
                    // If this fails, audio plays without a picture and playback still goes ahead.
                    fragment.player.setSurface(new Surface(fragment.textureView.getSurfaceTexture()));
                }
                catch (Throwable t)
                {
                    Norratia.Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
                    t.printStackTrace();
                }
                // position is the inherited saved position; a value above zero was recorded by an
                // earlier onStop.
                if (fragment.position > 0) fragment.playback.seekTo(fragment.position);
                // After a stop, paused is true, so the replay is positioned but left waiting. For
                // example, a replay stopped at 30000 ms seeks to 30000 on the next start and does
                // not play. paused is then cleared, so the next ready event starts playback.
                if (!fragment.paused) fragment.playback.start();
                fragment.paused = false;
                fragment.mediaController.show();
                AnalyticsManager.trackEvent(2);
            }
        }
    }
    /** Intended video info */
    private ReplayVideoPlayerIntentModel replayIntent;
    /** Playback controller for communicating with back end */
    private ReplayPlayerControl playback;
    /** Replay video texture view */
    private AspectRatioTextureView textureView;
    /** Video player */
    private MediaPlayer player;
    /** Microphone audio player */
    private MediaPlayer voicePlayer = null;
    /** message Handler */
    private Handler handler = new PlaybackHandler(this);
    /** Whether the video has been paused */
    private boolean paused = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The texture view is created in code and added to the inherited surface container,
        // filling it and centred.
        textureView = new AspectRatioTextureView(getHostActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       Gravity.CENTER);
        textureView.setLayoutParams(params);
        this.surfaceContainer.addView(textureView);
        // Surface availability reaches the handler through this listener as message 2.
        textureView.setSurfaceTextureListener(this);

        // Get the video information from the intent
        Bundle args = getArguments();
        Gson gson = new Gson();
        // The replay details arrive as JSON under the "serialized" argument.
        replayIntent = gson.fromJson(args.getString("serialized"),
                                     ReplayVideoPlayerIntentModel.class);
        // Without a video URI an alert is shown and the placeholder stays visible.
        if (replayIntent.video_uri == null)
        {
            new AlertMessageDialog().setMessage(NorratiaUtils.getString("norratiaNoVideoAvailable")).show(getHostActivity().getSupportFragmentManager(),
                                                                                                     "");
        }
        else
        {
            placeholder.setVisibility(View.GONE);

            mediaController.disableToggleFullscreen();
        }
        return rootView;
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();

        // Detached so that a late texture callback after the view is gone posts no message.
        if (textureView != null) textureView.setSurfaceTextureListener(null);
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // A new player is built on every start because onStop releases the previous one.
        player = new MediaPlayer();
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);

        // A second player is created only when the replay has a separate voice track;
        // ReplayPlayerControl receives null otherwise.
        if (replayIntent.voice_uri != null)
        {
            voicePlayer = new MediaPlayer();
            voicePlayer.setOnBufferingUpdateListener(this);
            voicePlayer.setOnCompletionListener(this);
            voicePlayer.setOnErrorListener(this);
            voicePlayer.setOnInfoListener(this);
            voicePlayer.setOnPreparedListener(this);
            voicePlayer.setOnSeekCompleteListener(this);
            voicePlayer.setOnVideoSizeChangedListener(this);
        }
        playback = new ReplayPlayerControl(player, voicePlayer);
        mediaController.setMediaPlayer(playback);
        mediaController.setEnabled(true);
        try
        {
            playback.setDataSource(replayIntent.video_uri, replayIntent.voice_uri);
            // Preparation is asynchronous; the result arrives in onPrepared, which feeds the
            // handler.
            playback.prepareAsync();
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
    public final void onStop()
    {
        super.onStop();

        // clear pending controller messages, then release the playback controller and players
        if (mediaController != null) mediaController.removeHandlerMessages();

        if (playback != null)
        {
            // Saved before the reset so the next start can seek back to it.
            position = playback.getCurrentPosition();

            playback.reset();
            playback.release();
            playback = null;

            if (player != null)
            {
                // Listeners are removed so a released player cannot call back into this fragment.
                player.setOnBufferingUpdateListener(null);
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                player.setOnInfoListener(null);
                player.setOnPreparedListener(null);
                player.setOnSeekCompleteListener(null);
                player.setOnVideoSizeChangedListener(null);
            }
            player = null;

            if (voicePlayer != null)
            {
                voicePlayer.setOnBufferingUpdateListener(null);
                voicePlayer.setOnCompletionListener(null);
                voicePlayer.setOnErrorListener(null);
                voicePlayer.setOnInfoListener(null);
                voicePlayer.setOnPreparedListener(null);
                voicePlayer.setOnSeekCompleteListener(null);
                voicePlayer.setOnVideoSizeChangedListener(null);
            }
            voicePlayer = null;

            // Message 4 clears prepared, so the next start waits for a new onPrepared;
            // surfaceReady keeps its value.
            handler.sendEmptyMessage(4);
        }
        // Makes the next ready start seek to the saved position without playing.
        paused = true;
    }

    public final boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        switch (what)
        {
            // 701 and 702 are MediaPlayer's buffering start and buffering end info codes; the
            // progress indicator covers the video while it buffers.
            case 701:
                TabBuilder.showProgress(surfaceContainer);
                break;
            case 702:
                TabBuilder.hideProgress(surfaceContainer);
                break;
        }
        return false;
    }

    public final boolean onError(MediaPlayer mp, int what, int extra)
    {
        // The controller decides. Under MediaPlayer's contract, returning false makes the player
        // call onCompletion as well.
        return playback.handleError(what);
    }

    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        textureView.setAspectRatio(width, height);
    }

    public final void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        mediaController.setProgress();
    }

    public final void onCompletion(MediaPlayer mp)
    {
        // The voice track's own end leaves the video playing; its error (state ERROR) ends the
        // replay.
        if (mp != player && playback.isPlaying())
        {
            return;
        }
        // A finished replay closes the activity as if Back had been pressed, unless Back was
        // already pressed.
        playback.markCompleted();
        ReplayActivity activity = (ReplayActivity) getHostActivity();
        if (!activity.getBackPressed())
        {
            activity.onBackPressed();
        }
    }

    public final void onSeekComplete(MediaPlayer mp)
    {
        // The controller finishes its seek handling before the progress bar reads the new
        // position.
        playback.onSeekComplete();
        mediaController.setProgress();
    }

    public final void onPrepared(MediaPlayer mp)
    {
        // Both players report here. Message 1 goes out only when the controller reports itself
        // prepared after recording this player.
        playback.onPrepared(mp);
        if (playback.isPrepared())
        {
            handler.sendEmptyMessage(1);
        }
    }

    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        handler.sendEmptyMessage(2);
    }

    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        handler.sendEmptyMessage(3);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    public final void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    @Override
    public final void showSurface()
    {
        textureView.show();
    }

    @Override
    public final void hideSurface()

    {
        textureView.hide();
    }
}
