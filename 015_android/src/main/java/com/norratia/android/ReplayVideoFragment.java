/*
 * Plays a replay: a video from a URL, together with an optional voice track from a second path,
 * using two MediaPlayers wrapped in a ReplayPlayerControl. onCreateView reads both sources from
 * the video info, onStart builds the players and starts preparing them, and onStop saves the
 * position and releases them. Playback begins through PlaybackHandler only once both players are
 * prepared and the texture view has a surface, in whichever order those two events come. When the
 * video finishes, the fragment marks playback complete and leaves the screen through the
 * activity's back action.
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
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

public final class ReplayVideoFragment extends VideoPlayerFragment2
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer videoPlayer;
    private MediaPlayer voicePlayer;
    private String videoUrl;
    private String voicePath;
    /**
     * Set in onStop and cleared by the next startPlayback. That call seeks back without starting,
     * so after a restart the video waits paused at the saved position.
     */
    private boolean stopped;
    private ReplayPlayerControl playerControl;

    /**
     * Created in onStart and set to null in onStop.
     */
    private Handler playbackHandler;

    public ReplayVideoFragment() {
        super();
        voicePlayer = null;
        voicePath = null;
        stopped = false;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        try {
            videoUrl = toHttp(videoInfo.getString("video_url"));
            // voice_path is optional; without it voicePath stays null and onStart creates only the
            // video player.
            if (videoInfo.has("voice_path")) {
                voicePath = videoInfo.getString("voice_path");
            }
        } catch (JSONException e) {
            // A missing or unreadable video_url shows an error dialog and returns before the rest
            // of the view setup.
            e.printStackTrace();
            ErrorDialogFragment df = new ErrorDialogFragment(
                    NorratiaUtils.getString("norratiaNoVideoAvailable"));
            df.show(getActivity().getFragmentManager(), "");
            return view;
        }

        // We have no bottom web-view to show in a ReplayVideoFragment version.
        bottomWebView.setVisibility(View.GONE);
        playerController.updatePausePlay();

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        playbackHandler = new PlaybackHandler(this);

        // Both players are created in onStart() and freed in onStop(), so every restart builds them again and
        // prepares them from scratch.
        videoPlayer = new MediaPlayer();
        videoPlayer.setOnBufferingUpdateListener(this);
        videoPlayer.setOnCompletionListener(this);
        videoPlayer.setOnErrorListener(this);
        videoPlayer.setOnInfoListener(this);
        videoPlayer.setOnPreparedListener(this);
        videoPlayer.setOnSeekCompleteListener(this);
        videoPlayer.setOnVideoSizeChangedListener(this);
        // Both players share this fragment as their listener, so each callback tells them apart by
        // its MediaPlayer argument.
        if (voicePath != null) {
            voicePlayer = new MediaPlayer();
            voicePlayer.setOnBufferingUpdateListener(this);
            voicePlayer.setOnCompletionListener(this);
            voicePlayer.setOnErrorListener(this);
            voicePlayer.setOnInfoListener(this);
            voicePlayer.setOnPreparedListener(this);
            voicePlayer.setOnSeekCompleteListener(this);
            voicePlayer.setOnVideoSizeChangedListener(this);
        }

        // A null voicePlayer gives a control with no secondary player.
        playerControl = new ReplayPlayerControl(videoPlayer, voicePlayer);
        playerController.setMediaPlayer(playerControl);
        playerController.setEnabled(true);
        // If setting a source throws, prepareAsync is skipped, so no prepared callback arrives and
        // playback does not start.
        try {
            playerControl.setDataSources(videoUrl, voicePath);
            playerControl.prepareAsync();
        } catch (IllegalStateException e) {
            Norratia.Logger.error("Media player source could not be set.");
            e.printStackTrace();
        } catch (IOException e) {
            Norratia.Logger.error("Video data could not be read.");
            e.printStackTrace();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Drops pending messages so none reach startPlayback after the players are released below.
        playbackHandler.removeCallbacksAndMessages(null);
        playbackHandler = null;
        if (playerController != null) {
            playerController.updatePausePlay();
        }
        if (playerControl != null) {
            // The position is saved before reset so startPlayback can seek back to it on the next
            // onStart().

            playbackState = playerControl.getCurrentPosition();
            playerControl.reset();
            playerControl.release();
            playerControl = null;
            videoPlayer = null;
            voicePlayer = null;
        }
        stopped = true;
    }

    @Override
    public final boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // Shows the progress indicator over the video while a player buffers and hides it when
        // buffering ends. Returning false leaves the info event unhandled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                TabBuilder.showProgress(videoContainer);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                TabBuilder.hideProgress(videoContainer);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // The control's answer becomes MediaPlayer's: true for an unknown error keeps playback
        // going, and false lets MediaPlayer call onCompletion next.
        return playerControl.handleError(what);
    }

    @Override
    public final void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width,
            final int height) {
    }

    @Override
    public final void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
        playerController.setProgress();
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        // The video player's completion, or the voice player's error, marks playback done and
        // leaves the screen.
        if (mediaPlayer != videoPlayer && playerControl.isPlaying()) {
            return;
        }
        playerControl.markCompleted();
        // The host must be a ReplayActivity. Back is triggered only if it has not already been
        // pressed.
        final ReplayActivity activity = (ReplayActivity) getActivity();
        if (!activity.getBackPressed()) {
            activity.onBackPressed();
        }
    }

    @Override
    public final void onSeekComplete(final MediaPlayer mediaPlayer) {
        playerControl.onSeekCompleted();
        playerController.setProgress();
    }

    @Override
    public final void onPrepared(final MediaPlayer mediaPlayer) {
        // Each player calls this once; the start message is sent only after the last one brings
        // the control to PREPARED.
        playerControl.onPlayerPrepared(mediaPlayer);
        if (playerControl.isPrepared()) {
            playbackHandler.sendEmptyMessage(PlaybackHandler.GENERATE_RESOURCES_AND_START);
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Playback starts here only if preparation has already finished; otherwise the later
        // prepared message starts it.
        playbackHandler.sendEmptyMessage(PlaybackHandler.SURFACE_TEXTURE_AVAILABLE);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Handles start messages on the thread that created it in onStart, holding the fragment only
     * through a weak reference. GENERATE_RESOURCES_AND_START falls through into
     * SURFACE_TEXTURE_AVAILABLE, so it marks the players prepared and then tries to start, while a
     * surface message alone only tries. Each onStart creates a new handler whose prepared flag
     * starts false.
     */
    static final class PlaybackHandler extends Handler {
        private final WeakReference<ReplayVideoFragment> owner;
        private boolean prepared = false;
        private static final int GENERATE_RESOURCES = 0;
        private static final int GENERATE_RESOURCES_AND_START = 1;
        private static final int SURFACE_TEXTURE_AVAILABLE = 2;

        PlaybackHandler(final ReplayVideoFragment fragment) {
            this.owner = new WeakReference<ReplayVideoFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            Norratia.Logger.info(new StringBuilder().append("handleMessage with msg.what: ").append(msg.what).toString());
            switch (msg.what) {
                case GENERATE_RESOURCES:
                    prepared = false;
                    break;
                case GENERATE_RESOURCES_AND_START:
                    prepared = true;
                case SURFACE_TEXTURE_AVAILABLE:
                    startPlayback();
                    break;
                default:
                    break;
            }
        }

        // Starts playback once the players are prepared and the surface texture exists.
        private void startPlayback() {
            ReplayVideoFragment fragment = owner.get();
            if (prepared && fragment.textureView.getSurfaceTexture() != null) {
                // If the surface cannot be set, playback continues with sound only. A saved
                // position above 0 is restored by seeking. After a stop, start is skipped, leaving
                // the video paused at that position.
                try {
                    fragment.videoPlayer.setSurface(new Surface(fragment
                            .textureView.getSurfaceTexture()));
                } catch (final Throwable e) {
                    Norratia.Logger.error("Couldn't set the MediaPlayer surface" +
                                    ", audio playback only, for now.");
                }
                if (fragment.playbackState > 0) {
                    fragment.playerControl.seekTo(fragment.playbackState);
                }
                if (!fragment.stopped) {
                    fragment.playerControl.start();
                }
                fragment.stopped = false;
                fragment.playerController.updatePausePlay();
                // Records an analytics event each time playback is set up through this path.
                AnalyticsManager.trackEvent(4);
            }
        }
    }

}
