/*
 * Shows a loaded bitmap in the share fragment's thumbnail button, center-cropped to fill it.
 * Because it touches views, which Android allows only on the UI thread, it must run there.
 */
package com.norratia.android;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class ThumbnailSetter implements Runnable {

    private Bitmap bitmap;
    private ThumbnailLoader loader;

    ThumbnailSetter(ThumbnailLoader loader, Bitmap bitmap) {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        loader.fragment.thumbnailButton.setImageBitmap(bitmap);
        loader.fragment.thumbnailButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
