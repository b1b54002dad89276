/*
 * Runs on the UI thread with a loaded bitmap and sets it, center-cropped, as the image of the
 * fragment's thumbnail button that the loader refers to.
 */
package com.norratia.android;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class ThumbnailUpdater implements Runnable {
    private ThumbnailLoader loader;
    private Bitmap bitmap;

    ThumbnailUpdater(ThumbnailLoader loader, Bitmap bitmap) {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        loader.fragment.thumbnailButton.setImageBitmap(bitmap);
        loader.fragment.thumbnailButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
