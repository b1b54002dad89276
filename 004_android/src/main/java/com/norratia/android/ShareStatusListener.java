/*
 * Forwards video status callbacks to a ShareActivity, acting only when the callback's video is the
 * same object as the activity's localVideo or uploadVideo; events for any other video are dropped.
 * Local-video readiness and failure go to the activity's handlers, and a video id is passed on
 * only when the share options ask for it. On upload success or failure it updates the progress
 * view, status text and retry button. On success it posts or sends the video's link when those
 * options are enabled, then sets the upload status.
 */
package com.norratia.android;

import android.view.View;

final class ShareStatusListener extends VideoStatusListener {
    private ShareActivity activity;

    public ShareStatusListener(ShareActivity activity){
        this.activity = activity;
    }

    @Override
    protected final void localVideoReady(final Video video) {
        // Identity comparison: an equal but distinct Video object does not match.
        if (video == activity.localVideo) {
            activity.onLocalVideoReady(video);
        }
    }

    @Override
    protected final void localVideoFailed(final Video video) {
        if (video == activity.localVideo) {
            activity.onLocalVideoFailed();
        }
    }

    @Override
    protected final void videoIdReady(final Video video) {
        if (video == activity.uploadVideo) {
            if (activity.shareOptions.shareOnVideoId) {
                activity.onVideoIdReady(video.videoId);
            }
        }
    }
    
    @Override
    protected final void uploaded(final Video video) {
        if (video == activity.uploadVideo) {
            activity.progressView.setVisibility(View.GONE);
            activity.statusText.setText("Uploaded!");
            if (activity.shareOptions.postLinkEnabled){            
                activity.shareOptions.postLink("http://www.clipcast.example/v/" + video.videoId);
            }
            if (activity.shareOptions.sendLinkEnabled){
                activity.shareOptions.sendLink("http://www.clipcast.example/v/" + video.videoId);
            }
            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_COMPLETED;
        }
    }

    @Override
    protected final void uploadfailed(final Video video) {
        if (video == activity.uploadVideo) {
            activity.progressView.setVisibility(View.GONE);
            activity.retryButton.setVisibility(View.VISIBLE);
            if (video.hasMissingCredentials()) {
                activity.statusText.setText("Video Upload Failed.\nCheck Clipcast Authentication.");
            } else {
                activity.statusText.setText("Video Upload Failed.");
            }
            // allow the video to be uploaded again
            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_READY;
        }
    }
}
