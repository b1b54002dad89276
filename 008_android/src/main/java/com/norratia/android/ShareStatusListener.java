/*
 * Updates a ShareFragment when a video's status changes, acting only when the video is the same
 * object as the fragment's pending or current video. A ready or failed local video shows the video
 * or a not-found state, an arriving ID completes a pending share, and an upload result updates the
 * progress views and the video's upload status.
 */
package com.norratia.android;

import android.view.View;

final class ShareStatusListener extends VideoStatusListener {
    private ShareFragment fragment;
    public ShareStatusListener(ShareFragment shareFrag){
        fragment = shareFrag;
    }

    @Override
    protected final void localVideoReady(Video v){
        if (v == fragment.pendingVideo){
            fragment.showVideo(v);
        }
    }

    @Override
    protected final void localVideoFailed(Video v){
        if(v == fragment.pendingVideo){
            fragment.showVideoNotFound();
        }
    }

    @Override
    protected final void videoIdReady(Video v){
        // Identity comparison: a different Video object carrying the same ID is ignored.
        if (v == fragment.currentVideo)
        {
            if (fragment.sharer.shareIdPending) {
                fragment.sharer.shareVideoId(v.videoId, fragment.sharer.pendingShareData);
            }
        }
    }

    @Override
    protected final void uploaded(Video v){
        if (v == fragment.currentVideo)
        {
            fragment.progressBar.setVisibility(View.GONE);

            fragment.progressText.setText(Norratia.getStringResource("norratiaUploadFinished"));

            fragment.sharer.uploadedVideoId = v.videoId;

            // Both pending actions can fire, each given a link built from the new ID.
            if (fragment.sharer.shareUrlPending)
            {
                fragment.sharer.shareUrl("http://www.video-share.example/v/" + v.videoId);
            }
            if (fragment.sharer.postUrlPending)
            {
                fragment.sharer.postUrl("http://www.video-share.example/v/" + v.videoId);
            }
            v.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_COMPLETED;

        }
    }

    @Override
    protected final void uploadfailed(Video v){
        if (v == fragment.currentVideo)
        {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.retryImage.setVisibility(View.VISIBLE);
            v.resetUploadState();
            fragment.progressText.setText(Norratia.getStringResource("norratiaUploadFailed"));
            // After resetUploadState the status goes back to ready while the retry image is shown.
            v.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_READY;

        }
    }
}
