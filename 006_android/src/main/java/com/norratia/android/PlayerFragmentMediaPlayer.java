/*
 * Wraps one MediaPlayer for a PlayerFragment and shadows Android's player lifecycle in the state
 * field, so each call is checked against that state before it reaches the player. The expected
 * order is setDataSource in IDLE, then prepareAsync, then the onPrepared callback wiring up the
 * fragment's controller, then start, pause, seekTo or stop; reset returns to IDLE and release ends
 * the player. A refused call sets ERROR, and only reset, release or an onPrepared callback move
 * state out of it. Control methods and lifecycle callbacks synchronize on this object, while
 * isPlaying, isCompleted and canPause read state without locking.
 */
package com.norratia.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;
import com.norratia.android.ui.components.VideoPlayer;
import com.norratia.android.ui.util.TabBuilder;

/**
 * <p>Controls a MediaPlayer on behalf of a PlayerFragment and reports player events back to that fragment.<p/>
 */
final class PlayerFragmentMediaPlayer implements
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener,
    VideoPlayer {
    /**
     * END is set only by release(), and no guard accepts END, so every guarded call is refused
     * after release.
     */
    enum PlayerState{
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PAUSED,
        COMPLETED,
        ERROR,
        END;
    }
    private MediaPlayer mediaPlayer;
    private PlayerFragment fragment;

    //the player state is tracked here so that calls made in a state that does not allow them
    //are refused and logged instead of being passed to the media player.
    private PlayerState state = PlayerState.IDLE;
    /**
     * Holds the last percentage from onBufferingUpdate; it is 0 until the first update and reset()
     * does not clear it.
     */
    private int bufferPercentage = 0;
    private boolean fullScreen = true;


    public PlayerFragmentMediaPlayer(PlayerFragment fragment){
        this.fragment = fragment;

        // Registers this object for all seven player callbacks, so player events reach the methods
        // below.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }


    public final void disableFullScreen(boolean disable){
        fullScreen = false;
    }

    public final synchronized void release(){
        Norratia.Logger.verbose("MediaPlayerController.release()");
        // State is set to END before the player is released.
        state = PlayerState.END;
        mediaPlayer.release();
    }


    public final void setDisplay(SurfaceHolder surfaceHolder){
        mediaPlayer.setDisplay(surfaceHolder);
    }

    public final synchronized void prepareAsync(){
        Norratia.Logger.verbose("MediaPlayerController.prepareAsync()");
        // Only INITIALIZED or STOPPED may prepare; the progress indicator shown here is hidden
        // again in onPrepared.
        if(state == PlayerState.INITIALIZED || state == PlayerState.STOPPED){
            state = PlayerState.PREPARING;
            TabBuilder.showProgress(fragment.getVideoSurfaceContainer());
            mediaPlayer.prepareAsync();
        }
        else{
            state = PlayerState.ERROR;
            Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not call prepareAsync()!");
        }
    }

    public final synchronized void reset(){
        Norratia.Logger.verbose("MediaPlayerController.reset()");
        // reset() has no state guard, so it is the usual way back from ERROR to IDLE.
        state = PlayerState.IDLE;
        mediaPlayer.reset();
    }


    /**
     * The state is set to INITIALIZED after the player call, so if setDataSource throws, the
     * state still says IDLE.
     */
    public final synchronized void setDataSource(String path) throws IOException{
        Norratia.Logger.verbose("MediaPlayerController.setDataSource(" + path + ")");
        if(state == PlayerState.IDLE){
            mediaPlayer.setDataSource(path);
            state = PlayerState.INITIALIZED;
        }
        else{
            state = PlayerState.ERROR;
            Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not set data source!");
        }
    }

    @Override
    public final synchronized void start() {
        Norratia.Logger.verbose("MediaPlayerController.start()");
        // COMPLETED is accepted so playback can be started again after it ends; STOPPED is not, so
        // a stopped player must be prepared again first.
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED){
            state = PlayerState.STARTED;
            mediaPlayer.start();
            fragment.getControllerView().show();
        }
        else{
            state = PlayerState.ERROR;
            Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not start playback!");
        }
    }


    public final synchronized void stop() {
        Norratia.Logger.verbose("MediaPlayerController.stop()");
        // STOPPED is accepted, so stop() may be called repeatedly; afterwards start() is refused
        // until prepareAsync and onPrepared have run.
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.STOPPED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED){
            state = PlayerState.STOPPED;
            mediaPlayer.stop();
        }
        else{
            state = PlayerState.ERROR;
            Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not stop playback!");
        }
    }

    @Override
    public final synchronized void pause() {
        Norratia.Logger.verbose("MediaPlayerController.pause()");
        // The controller is shown before the player pauses.
        if(state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED){
            state = PlayerState.PAUSED;
            fragment.getControllerView().show(0);
            mediaPlayer.pause();
        }
        else{
            state = PlayerState.ERROR;
            Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not pause playback!");
        }
    }

    @Override
    public final synchronized int getDuration() {
        // In any other state this returns -1 and also sets ERROR; getCurrentPosition does not
        // change state when it refuses.
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.STOPPED || state == PlayerState.COMPLETED){
            return mediaPlayer.getDuration();
        }
        Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not get duration in state " + state + "!");
        state = PlayerState.ERROR;
        return -1;
    }

    @Override
    public final synchronized int getCurrentPosition() {
        // Every state except ERROR and END is allowed here, including IDLE and PREPARING; a
        // refusal returns -1 and leaves state unchanged.
        if(state != PlayerState.ERROR && state != PlayerState.END){
            return mediaPlayer.getCurrentPosition();
        }
        Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not get current position!");
        return -1;
    }

    @Override
    public final synchronized void seekTo(int i) {
        // A successful seek leaves state unchanged, and its end is reported through
        // onSeekComplete.
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED){
            mediaPlayer.seekTo(i);
        }
        else{
            state = PlayerState.ERROR;
            Norratia.Logger.warn("PlayerFragmentMediaPlayer: could not seek!");
        }
    }

    @Override
    public final boolean isPlaying() {
        // The answer comes from the tracked state, not from the player.
        if(state == PlayerState.STARTED){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public final boolean isCompleted() {
        if(state == PlayerState.COMPLETED){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public final int getBufferPercentage() {
        return bufferPercentage;
    }

    /**
     * Accepts exactly the states that pause() accepts.
     */
    public final boolean canPause() {
        if(state == PlayerState.STARTED || state == PlayerState.PAUSED|| state == PlayerState.COMPLETED){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Always reported as possible; whether a seek runs is decided in seekTo.
     */
    public final boolean canSeekBackward() {
        return true;
    }

    public final boolean canSeekForward() {
        return true;
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }

    public final void toggleFullScreen() {
        Norratia.Logger.verbose("MediaPlayerController.toggleFullscreen()");
        fullScreen = !fullScreen;
        fragment.setFullScreen(fullScreen);
    }

    public final synchronized void onSeekComplete(MediaPlayer mediaPlayer) {
        //update the progress bars on seek complete
        fragment.getControllerView().setProgress();
        // In PAUSED, start and pause go straight to the player, bypassing the guarded methods, so
        // state stays PAUSED and the controller is not shown again.
        if(state == PlayerState.PAUSED){
            Norratia.Logger.verbose("pausing after seeking");
            this.mediaPlayer.start();
            this.mediaPlayer.pause();
        }
        
    }

    public final synchronized void onPrepared(MediaPlayer mediaPlayer) {
        Norratia.Logger.verbose("MediaPlayerController.onPrepared()");
        // Set unconditionally, so a prepare that completes after an ERROR still moves state to
        // PREPARED. The controller is then bound to this wrapper and anchored to the video
        // container before the fragment is told.
        state = PlayerState.PREPARED;
        fragment.getControllerView().setMediaPlayer(this);
        fragment.getControllerView().setAnchorView(fragment.getVideoSurfaceContainer());
        TabBuilder.hideProgress(fragment.getVideoSurfaceContainer());
        //notify the PlayerFragment that playback is prepared
        fragment.sendPreparedMsg();
    }

    public final synchronized void onCompletion(MediaPlayer mediaPlayer) {
        Norratia.Logger.verbose("MediaPlayerController.onCompletion()");
        // ERROR is kept so that when onError returns false, and the player then reports
        // completion, the failure is not recorded as COMPLETED; the fragment is notified either
        // way.
        if (state != PlayerState.ERROR) {
            state = PlayerState.COMPLETED;
        }
        fragment.resetStartHandler();
        fragment.handleVideoCompletion();
    }

    /**
     * Not synchronized; it stores the percent and refreshes progress through the fragment's
     * controllerView field.
     */
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Norratia.Logger.verbose("MediaPlayerController.onBufferingUpdate(..., " + percent + ")");
        bufferPercentage = percent;
        fragment.controllerView.setProgress();
    }

    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Norratia.Logger.verbose("MediaPlayerController.onVideoSizeChanged(..., " + width + ", " + height + ")");
        // Every size change is passed to the fragment, which builds a surface for the new width
        // and height.
        fragment.createSurfaceView(width, height);
    }

    public final synchronized boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        state = PlayerState.ERROR;
        // Returning true for MEDIA_ERROR_UNKNOWN marks the error as handled; any other code
        // returns false, and the player then also calls onCompletion.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            //we handle this error
            return true;
        }
        else {
            return false;
        }
    }

    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Buffering start and end show and hide the progress indicator on the video container;
        // other info codes are ignored, and false is always returned.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                TabBuilder.showProgress(fragment.getVideoSurfaceContainer());
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                TabBuilder.hideProgress(fragment.getVideoSurfaceContainer());
                break;
        }
        return false;
    }

}
