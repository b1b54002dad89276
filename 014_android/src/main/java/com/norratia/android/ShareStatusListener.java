/*
 * Forwards a Video's processing and upload callbacks to one ShareFragment, acting only when the
 * reporting Video is the same object the fragment holds: currentVideo for processing results,
 * uploadingVideo for upload results. Processing success or failure switches the fragment's view.
 * An upload start sends the Email share, an upload finish shares to each selected target, and the
 * upload's outcome is written back to the Video's uploadStatus.
 */
package com.norratia.android;

import android.content.SharedPreferences;

final class ShareStatusListener extends com.norratia.android.VideoStatusListener
{
  private ShareFragment shareFragment;

  public ShareStatusListener(ShareFragment paramShareFragment)
  {
    this.shareFragment = paramShareFragment;
  }

  @Override
  protected final void onVideoProcessed(Video videoFile)
  {
    if (videoFile == this.shareFragment.currentVideo)
      this.shareFragment.showVideo(videoFile);
  }

  @Override
  protected final void onVideoProcessingFailed(Video videoFile)
  {
    if (videoFile == this.shareFragment.currentVideo)
      this.shareFragment.showNoVideo();
  }

  @Override
  protected final void onUploadStarted(Video videoFile)
  {
    // Email is sent at upload start through sendEmail, which builds its link from the videoId
    // alone.
    if ((videoFile == this.shareFragment.uploadingVideo) && (this.shareFragment.shareRequest.sharedTargets.contains("Email")))
      this.shareFragment.sendEmail(videoFile.videoId, this.shareFragment.shareRequest.message);
  }

  @Override
  protected final void onUploadFinished(Video videoFile)
  {
    if (videoFile != this.shareFragment.uploadingVideo)
      return;

    SharedPreferences prefs = Norratia.getSharedPreferences();
    // Other targets are shared once the upload finishes, using the request's target set
    // captured when the share was requested.
    for (int i = 0; i < 4; i++)
      if (this.shareFragment.shareRequest.sharedTargets.contains(this.shareFragment.shareTargets[i].getServiceName()))
        this.shareFragment.shareTargets[i].share(videoFile.videoId, this.shareFragment.shareRequest.message);

    videoFile.uploadStatus = Video.UploadStatus.KC_UPLOAD_COMPLETED;
  }

  @Override
  protected final void onUploadFailed(Video videoFile)
  {
    if (videoFile == this.shareFragment.uploadingVideo)
      videoFile.uploadStatus = Video.UploadStatus.KC_UPLOAD_READY;
  }
}
