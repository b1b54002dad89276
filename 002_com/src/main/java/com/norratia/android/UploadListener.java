package com.norratia.android;

import com.norratia.android.server.model.sdk.ShareModel;

import java.util.List;

/**
 * Progress of a video upload, as UploadTask reports it. Every call names the video by its local
 * id; the calls come from the upload thread.
 */
public interface UploadListener
{
    /**
     * The server reserved the video under serverId.
     */
    public void receivedVideoId(String localId, String serverId);

    /**
     * These calls arrive on the upload thread, so implementations must post any view change to the
     * UI thread.
     */
    public void videoUploadStarted(String localId);

    public void videoUploadFinished(String localId);

    public void voiceUploadStarted(String localId);

    public void voiceUploadFinished(String localId);

    /**
     * An upload attempt began; retryCount is 0 on the first try.
     */
    public void uploadStarted(String localId, int retryCount);

    /**
     * progress runs from 0 to 1 over the whole upload.
     */
    public void uploadProgressed(String localId, float progress);

    public void uploadFinished(String localId);

    /**
     * The upload thread ended, with or without success.
     */
    public void uploaderDone(String localId, boolean success);

    /**
     * The video was shared on the server to these targets.
     */
    public void shareTo(List<ShareModel> shares, String localId, String serverId);
}
