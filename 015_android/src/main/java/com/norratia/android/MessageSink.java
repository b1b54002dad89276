/*
 * Callback contract for upload start, progress and completion, video readiness, thumbnails, player
 * state changes and sharing results, keyed by video IDs or client tracking IDs.
 */
package com.norratia.android;

import java.util.HashSet;

public interface MessageSink {
	public void onVideoUploadStarted(String videoID, String clientTrackingID);
	public void onUploadProgressed(String clientTrackingID, final float progress);
	public void onVideoFinishedUploading(final String clientTrackingID, boolean isUploadSuccessful);
	public void onVideoReady(final String videoID);
	public void onThumbnailReady(final String url);
	public void onVideoStateChanged(final String videoId, final int playerState);
	public void onVideoSharedTo(HashSet<String> failedNetworks, final String network, final String videoId, final String url);
}
