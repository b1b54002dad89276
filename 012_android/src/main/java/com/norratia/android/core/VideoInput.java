package com.norratia.android.core;

/**
 * The side of a video or audio input that runs on its EncodeThread: awaitRender before the
 * thread takes work, queueFrame for each timestamp handed to it, awaitCopy once it stops.
 */
public interface VideoInput {
  void awaitRender();

  void awaitCopy();

  /**
   * Called on the EncodeThread once per timestamp, between awaitRender and awaitCopy.
   */
  void queueFrame(Timestamp timestamp);
}
