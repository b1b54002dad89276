package com.norratia.android;

import com.norratia.android.core.Video;

/**
 * A screen that follows both the upload of a video and the local clip becoming ready, through
 * core.LocalVideoNotifier.
 */
public interface VideoStatusListener extends UploadListener
{
    /**
     * The recorded video is written and can be replayed or shared.
     */
    public void localVideoReady(Video video);

    /**
     * The recorded video could not be written.
     */
    public void localVideoFailed(Video video);
}
