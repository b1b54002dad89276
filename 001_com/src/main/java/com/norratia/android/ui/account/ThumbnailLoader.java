package com.norratia.android.ui.account;

import android.app.Activity;
import android.graphics.Bitmap;


import com.norratia.android.core.Video;

/**
 * Decodes a video's thumbnail off the UI thread and then puts it on the share screen's thumbnail
 * button; a video without a thumbnail clears the button's image.
 */
final class ThumbnailLoader implements Runnable {
    private ShareFragment fragment;
    private Video video;

    ThumbnailLoader(ShareFragment fragment, Video video) {
        this.fragment = fragment;
        this.video = video;
    }

    @Override
    public final void run() {
        // Decoding runs on the calling thread, so this runnable must be started off the UI thread.
        final Bitmap thumbnail = video.getThumbnail();
        final Activity hostActivity = fragment.getHostActivity();
        // The fragment may have been detached while decoding; the thumbnail is then dropped.
        if (hostActivity == null) {
            return;
        }
        // Views may only be changed on the UI thread.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (thumbnail != null) {
                    fragment.thumbnailButton.setImageBitmap(thumbnail);
                } else {
                    fragment.thumbnailButton.setImageDrawable(null);
                }
            }
        });
    }
}
