/*
 * Plays a replay video, optionally with a separate voice track, using one or two MediaPlayers
 * driven together through a ReplayPlayerControl. The a override reads the video URL and optional
 * voice path from videoJson, which p needs before it can build the players, register this fragment
 * for all of their events and start asynchronous preparation. Playback begins only after two
 * events have both arrived through PlaybackHandler: message 1 from onPrepared, once every player
 * is prepared, and message 2 from onSurfaceTextureAvailable. Whichever of the two arrives second
 * starts playback. q saves the position and tears down the handler, controller and players, so a
 * later p starts a fresh session that resumes from that position.
 */
package com.norratia.android;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

public final class ReplayFragment extends BaseFragment
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
    private MediaPlayer videoPlayer;
    /**
     * Stays null when the JSON has no voice path; the control then runs video only.
     */
    private MediaPlayer voicePlayer = null;
    private ReplayPlayerControl playerControl;
    private Handler playbackHandler;
    private String videoUrl;
    private String voicePath = null;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.a(inflater, container, savedInstanceState);

        try {
            // A missing video_url key throws here, shows the error dialog and returns before the
            // media controller is initialised.
            this.videoUrl = resolveVideoUrl(this.videoJson.getString("video_url"));
            if (videoJson.has("voice_path")) {
                this.voicePath = this.videoJson.getString("voice_path");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            new ErrorDialogFragment(Norratia.getString("norratiaNoVideoAvailable"))
                    .a(this.h().getSupportFragmentManager(), "");
            return v;
        }

        this.secondaryView.setVisibility(View.GONE);
        this.mediaController.initialize();

        return v;
    }

    @Override
    public void p() {
        super.p();

        // A new handler for each session; q drops it together with its queued messages.
        this.playbackHandler = new PlaybackHandler(this);

        // This fragment is the listener for both players, so callbacks tell them apart by
        // comparing mp with videoPlayer.
        this.videoPlayer = new MediaPlayer();
        this.videoPlayer.setOnBufferingUpdateListener( this );
        this.videoPlayer.setOnCompletionListener( this );
        this.videoPlayer.setOnErrorListener( this );
        this.videoPlayer.setOnInfoListener( this );
        this.videoPlayer.setOnPreparedListener( this );
        this.videoPlayer.setOnSeekCompleteListener( this );
        this.videoPlayer.setOnVideoSizeChangedListener( this );
        if (this.voicePath != null) {
            this.voicePlayer = new MediaPlayer();
            this.voicePlayer.setOnBufferingUpdateListener( this );
            this.voicePlayer.setOnCompletionListener( this );
            this.voicePlayer.setOnErrorListener( this );
            this.voicePlayer.setOnInfoListener( this );
            this.voicePlayer.setOnPreparedListener( this );
            this.voicePlayer.setOnSeekCompleteListener( this );
            this.voicePlayer.setOnVideoSizeChangedListener( this );
        }

        // voicePlayer may be null here, and the control then skips every voice step.
        this.playerControl = new ReplayPlayerControl(this.videoPlayer, this.voicePlayer);
        this.mediaController.setPlayerControl(this.playerControl);
        this.mediaController.setEnabled(true);

        try {
            // The data source must be set before prepareAsync, because the control accepts it only
            // in IDLE. If it throws, prepareAsync is skipped, the failure is only logged and
            // playback never starts.
            this.playerControl.setDataSource(this.videoUrl, this.voicePath);
            this.playerControl.prepareAsync();
        } catch ( IllegalStateException e ) {
            Norratia.NorratiaLog.warn("Media player source could not be set.");
            e.printStackTrace();
        } catch ( IOException e ) {
            Norratia.NorratiaLog.warn("Video data could not be read.");
            e.printStackTrace();
        }
    }

    @Override
    public void q() {
        super.q();

        // Passing null removes every pending message of this handler, so a queued play or surface
        // message cannot reach released players.
        if ( this.playbackHandler != null ) this.playbackHandler.removeCallbacksAndMessages(null);
        this.playbackHandler = null;

        if ( this.mediaController != null ) this.mediaController.release();

        if ( this.playerControl != null ) {
            // Read before reset, because reset returns the players to idle; startIfReady seeks
            // back to this position on the next start.
            this.savedPosition = this.playerControl.getCurrentPosition();
            // Reset also invalidates any voice sync still queued in the control.
            this.playerControl.reset();
            this.playerControl.release();

            this.playerControl = null;
            this.videoPlayer = null;
            this.voicePlayer = null;
        }
    }

    /**
     * Only buffering start and end are acted on; returning false reports the info as unhandled.
     */
    public boolean onInfo( MediaPlayer mp, int what, int extra ) {
        switch ( what ) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                a.a.a.c.KC_a.a(this.loadingView);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                a.a.a.c.KC_a.b(this.loadingView);
                break;
        }
        return false;
    }

    public boolean onError( MediaPlayer mp, int what, int extra ) {
        // Returns true only for error code 1; for any other code the control enters ERROR, and the
        // false return makes MediaPlayer go on to call onCompletion.
        return this.playerControl.handleError(what);
    }

    public void onVideoSizeChanged( MediaPlayer mp, int width, int height ) {
        this.textureView.setAspectRatio( width, height );
    }

    public void onBufferingUpdate( MediaPlayer mp, int percent ) {
        this.mediaController.refresh();
    }

    /**
     * Both players share this listener; the video track's end, or a voice track's error, marks the
     * replay completed and leaves the screen unless back was already pressed.
     */
    public void onCompletion( MediaPlayer mp ) {
        // Example: the voice track ends at 58 s while the video is still playing, so it is
        // ignored; when the video ends, the replay completes even if the voice track is still
        // playing.
        if ( mp != this.videoPlayer && this.playerControl.isPlaying() ) {
            return;
        }
        this.playerControl.markCompleted();
        // Assumes the host activity is a ReplayActivity.
        ReplayActivity replayActivity = (ReplayActivity) this.h();
        if ( !replayActivity.getBackPressed() ) {
            replayActivity.onBackPressed();
        }
    }

    public void onSeekComplete( MediaPlayer mp ) {
        this.playerControl.onSeekComplete();
        this.mediaController.refresh();
    }

    public void onPrepared( MediaPlayer mp ) {
        // Each player reports separately; only the call that completes the pair makes the control
        // PREPARED.
        this.playerControl.onPlayerPrepared(mp);
        if ( this.playerControl.isPrepared() ) {
            playbackHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height ) {
        // Message 2 sets the surface and then tries to start playback.
        this.playbackHandler.sendEmptyMessage(2);
    }

    @Override
    public boolean onSurfaceTextureDestroyed( SurfaceTexture surface ) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height ) {
    }

    @Override
    public void onSurfaceTextureUpdated( SurfaceTexture surface ) {
    }

    /**
     * Static, and holding the fragment only weakly, so queued messages do not keep the fragment
     * alive.
     */
    static final class PlaybackHandler extends Handler {
        private final WeakReference<ReplayFragment> fragmentRef;
        /**
         * Set by message 1 and cleared by message 0; together with the surface check it decides
         * when playback starts.
         */
        private boolean playWhenReady = false;

        PlaybackHandler(final ReplayFragment fragment) {
            this.fragmentRef = new WeakReference<ReplayFragment>(fragment);
        }

        @Override
        public void handleMessage( final Message msg ) {
            Norratia.NorratiaLog.debug( "handleMessage with msg.what: " + msg.what );
            ReplayFragment fragment = this.fragmentRef.get();
            switch ( msg.what ) {
                case 0: // Do clear.
                    this.playWhenReady = false;
                    break;
                case 1: // Do play.
                    this.playWhenReady = true;
                    this.startIfReady();
                    break;
                case 2: // Surface available.
                    try {
                        // Wraps the view's current texture. If this fails, playback can still
                        // start if the control already holds a surface, but no video is shown.
                        Surface surface = new Surface( fragment.textureView.getSurfaceTexture() );
                        fragment.playerControl.setSurface( surface );
                    } catch ( Throwable t ) {
                        Norratia.NorratiaLog.warn("Couldn't set the MediaPlayer surface, audio playback only, for now.");
                    }
                    this.startIfReady();

                    break;
            }
        }

        /**
         * Starts playback only when a play request, a surface set on the control and a live
         * texture are all present.
         */
        private void startIfReady() {
            ReplayFragment fragment = this.fragmentRef.get();

            if ( this.playWhenReady && fragment.playerControl.hasSurface() && fragment.textureView.getSurfaceTexture() != null ) {
                // Skips the seek both for a fresh start at 0 and for the -1 that
                // getCurrentPosition returns in ERROR or END.
                if ( fragment.savedPosition > 0 ) {
                    fragment.playerControl.seekTo( fragment.savedPosition );
                }
                fragment.playerControl.start();
                fragment.mediaController.onPlaybackStarted();
                EventTracker.trackEvent(4);
            }
        }
    }
}
