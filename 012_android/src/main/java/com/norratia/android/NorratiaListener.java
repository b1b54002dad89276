package com.norratia.android;

/**
 * Callbacks for recording, upload, share and view visibility events.
 */
public interface NorratiaListener {
	
  /**
   * Called when the video thumbnail is ready
   * @param filePath path to the thumbnail
   */
  public abstract void NorratiaVideoThumbnailReadyAtFilePath(String filePath);
  
  /**
   * Called when video finished uploading
   * @param videoId Norratia id for the video
   * @param success true if upload successful, false otherwise
   */
  public abstract void NorratiaVideoFinishedUploading(String videoId, boolean success);
  
  /**
   * Called on video upload progress update
   * @param videoId Norratia id for the video
   * @param progress upload progress
   */
  public abstract void NorratiaVideoUploadProgressed(String videoId, float progress);

  /**
   * Called when video begins uploading
   * @param videoId Norratia id for the video
   * @param title title of the video
   */
  public abstract void NorratiaVideoWillBeginUploading(String videoId, String title);

  /**
   * Called when attempt is made to share video to destination
   * @param videoId Norratia id for the video
   * @param destination where the video is shared
   * @param success true if share was successful
   */
  public abstract void NorratiaVideoSharedTo(String videoId, String destination, boolean success);
  
  /**
   * Per-destination share result; success is true when that share went through.
   */
  public abstract void NorratiaVideoSharedToFacebook(String videoId, boolean success);

  public abstract void NorratiaVideoSharedToTwitter(String videoId, boolean success);

  public abstract void NorratiaVideoSharedToYoutube(String videoId, boolean success);
  
  /**
   * Called when Norratia view appears
   */
  public abstract void NorratiaViewDidAppear();
  
  /**
   * Called when Norratia view disappears
   */
  public abstract void NorratiaViewDidDisappear();

  /**
   * Called when the Norratia view was asked for but could not be shown
   */
  public default void NorratiaViewDidNotAppear() {}

  /**
   * Called when Norratia is enabled or disabled
   * @param enabled whether Norratia is enabled now
   */
  public default void NorratiaIsEnabledChanged(boolean enabled) {}

}
