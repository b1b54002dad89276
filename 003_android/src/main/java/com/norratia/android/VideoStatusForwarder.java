/*
 * Ready and failed events act only when the record is the same instance as the fragment's
 * currentVideo. Upload events are passed on with their ids, and the fragment filters them against
 * its selected clip.
 */
package com.norratia.android;

import com.norratia.android.core.ClipRecord;

import java.lang.ref.WeakReference;

/**
 * Forwards video status events to a weakly referenced ShareFragment so that it
 * can update the UI.
 */
final class VideoStatusForwarder extends VideoStatusListenerBase {

    /**
     * A weak reference lets the fragment be collected even while this listener stays registered.
     */
    private WeakReference<ShareFragment> ownerRef;

    public VideoStatusForwarder(ShareFragment fragment) {
        super();
        ownerRef = new WeakReference<ShareFragment>(fragment);
    }

    @Override
    protected final void onLocalVideoReady(ClipRecord record) {
        if (record == ownerRef.get().currentVideo) {
            ownerRef.get().showVideo(record);
        }
    }

    @Override
    protected final void onLocalVideoFailed(ClipRecord record) {
        if (record == ownerRef.get().currentVideo) {
            ownerRef.get().showNoVideo();
        }
    }

    @Override
    protected final void onVideoUploaded(String localId, String serverId) {
        ownerRef.get().onVideoIdAssigned(localId, serverId);
    }

    @Override
    protected final void onVideoProcessed(String localId, String serverId, boolean success) {
        ownerRef.get().onUploadFinished(localId, success);
    }

    /**
     * Upload errors are handed to onUploadStarted, which for the selected clip refreshes the
     * upload overlay.
     */
    @Override
    protected final void onUploadError(String clipId) {
        ownerRef.get().onUploadStarted(clipId);
    }
}
