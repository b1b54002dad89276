/*
 * A TextureView that shrinks one of its measured dimensions so its shape matches the video's
 * width-to-height ratio while fitting inside the space it is offered.
 */
package com.norratia.android;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

final public class AspectRatioTextureView extends TextureView {
    private double aspectRatio;

    public AspectRatioTextureView(Context context, int videoWidth, int videoHeight) {
        super(context);
        // Width divided by height, so 1920x1080 gives about 1.778. It is -1 when height is not
        // positive, which makes onMeasure keep the offered size unchanged.
        aspectRatio = videoHeight > 0 ? (double) videoWidth / videoHeight : -1;
        setDrawingCacheEnabled(true);
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (aspectRatio > 0) {
            // Fits by width first. With a ratio of 1.778 and 1080x1920 offered, the height becomes
            // 607. With 2000x1000 offered, 2000/1.778 is 1125, which exceeds 1000, so the width
            // becomes 1777 instead.
            int residualHeight = (int) ((double) width / aspectRatio);
            if (residualHeight > height) {
                width = (int) ((double) height * aspectRatio);
            }
            else {
                height = residualHeight;
            }
        }
        // The sizes are taken whatever the incoming spec modes were, and are always passed on as
        // EXACTLY.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
