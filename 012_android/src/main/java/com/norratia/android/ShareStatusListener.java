/*
 * Passes recording events to a ShareFragment, acting only when the event's recording is the same
 * object the fragment tracks. Local-video events are compared with currentRecording, while id and
 * upload events are compared with uploadingRecording.
 */
package com.norratia.android;

import com.norratia.android.core.VideoRecording;

/**
 * Handle callbacks that are triggered by various information
 * about the video currently being stored.
 *
 */

final class ShareStatusListener extends VideoStatusListenerBase {

	private ShareFragment fragment;

	public ShareStatusListener(ShareFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected final void onLocalVideoReady(VideoRecording recording) {
		if (recording == fragment.currentRecording) {
			fragment.showVideo(recording);
		}
	}
	
	@Override
	protected final void onLocalVideoFailed(VideoRecording recording) {
		if (recording == fragment.currentRecording) {
			fragment.showNoVideo();
		}
	}

	@Override
	protected void onVideoIdReady(VideoRecording recording) {
		
        if (recording == fragment.uploadingRecording) {
			// Relies on the shareOptions set by the share tap, and sendEmail only sends when
			// "Email" was chosen.
			fragment.sendEmail(recording.s3Key, fragment.shareOptions.caption);
        }
	}
	
	@Override
	protected final void onUploaded(VideoRecording recording) {
		if (recording == fragment.uploadingRecording) {
			fragment.onUploadCompleted();
		}
	}

	@Override
	protected final void onUploadFailed(VideoRecording recording) {
		if (recording == fragment.uploadingRecording) {
			// Resetting the state to ready lets the same recording be uploaded again.
			recording.uploadState = VideoRecording.UploadState.KC_UPLOAD_READY;
			fragment.onUploadFailed();
		}
	}

	@Override
	protected final void onUploadStarted(VideoRecording recording) {
		if (recording == fragment.uploadingRecording) {
			fragment.clearOverlay();
		}
	}

}
