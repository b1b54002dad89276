package com.norratia.android.ui.adapters;

/**
 * Tells the caller whether a player became ready or failed.
 */
public interface PlayerCallback {
  void onReady();
  
  void onPlaybackFailure();
}
