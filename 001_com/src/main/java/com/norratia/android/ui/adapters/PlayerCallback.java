package com.norratia.android.ui.adapters;

/**
 * Tells the player screen that its player was released (onReady) or has started playing
 * (onPlaybackFailure), so it hides or shows the video surface.
 */
public interface PlayerCallback {
  void onReady();
  
  void onPlaybackFailure();
}
