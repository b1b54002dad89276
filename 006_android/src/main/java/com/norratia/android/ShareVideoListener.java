/*
 * Forwards video status events to a ShareFragment. Each event is handled only when it concerns the
 * fragment's own video or selected video. A ready local video is bound and a failed one shows the
 * no-video state. When the id is ready, an email is sent if Email is among the chosen networks. A
 * finished upload posts the link to every target whose share preference is set. A failed upload
 * offers a retry.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.view.View;
import app.util.NorratiaUtils;
import com.norratia.android.server.model.sdk.ShareModel;

final class ShareVideoListener extends VideoStatusListenerBase
{
    private ShareFragment fragment;

    public ShareVideoListener(ShareFragment fragment)
    {
        this.fragment = fragment;
    }
    
    @Override protected final void localVideoReady(Video video)
    {
        // if this video corresponds to the video this fragment is sharing
        if( video == fragment.video )
        {
            fragment.bindVideo(video);
        }
    }
    
    @Override protected final void localVideoFailed(Video video)
    {
        if( video == fragment.video )
        {
            fragment.showNoVideo();
        }
    }

    @Override protected final void videoIdReady(Video video) {
        // The email uses video.metadataRegion as its link together with the sharer's description.
        if (video == fragment.selectedVideo && fragment.sharer.networkNames.contains("Email")) {
            fragment.sendEmail(video.metadataRegion, fragment.sharer.description);
        }
    }

    @Override protected final void uploaded(Video video) {
        if (video == fragment.selectedVideo) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.progressText.setText(NorratiaUtils.getString("norratiaUploadFinished"));
            // The link is stored on the sharer before the targets are shared to, and each share
            // passes the same metadataRegion.
            fragment.sharer.videoLink = video.metadataRegion;
            SharedPreferences prefs = Norratia.getSharedPreferences();
            
            // Assumes fragment.shareTargets holds at least four entries; each is shared to only if
            // its "shareOn<network>" preference is true.
            for (int i = 0; i < 4; i++) {
                if (prefs.getBoolean("shareOn" + fragment.shareTargets[i].getName(), false)) {
                    // Each target gets its own ShareModel that carries only the description.
                    ShareModel shareModel = new ShareModel();
                    shareModel.description = fragment.sharer.description;
                    fragment.shareTargets[i].share(null, video.metadataRegion, shareModel);
                }
            }

            // The status is marked completed only after the share loop has finished.
            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_COMPLETED;
        }
    }

    @Override protected final void uploadfailed(Video video) {
        if (video == fragment.selectedVideo) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.retryButton.setVisibility(View.VISIBLE);
            // Upload state is cleared and the status set back to READY, so tapping the now-visible
            // retry button can start a fresh upload.
            video.clearUploadState();
            fragment.progressText.setText(NorratiaUtils.getString("norratiaUploadFailed"));
            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_READY;
        }
    }
}
