/*
 * A SurfaceView that takes the largest box with the video's width-to-height ratio that fits in the
 * space its parent offers, or all of that space when the ratio is unknown.
 */
package com.norratia.android;

import android.content.Context;
import android.view.SurfaceView;

final class AspectRatioSurfaceView extends SurfaceView {

    /**
     * -1 marks no ratio, set when the video height is zero or less.
     */
    private double aspectRatio = -1;

    public AspectRatioSurfaceView(Context context, int videoWidth, int videoHeight) {
        super(context);
        if (videoHeight > 0) {
            aspectRatio = (double)videoWidth / (double)videoHeight;
        }
        else {
            aspectRatio = -1;
        }
    }

    public final double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int origWidth = MeasureSpec.getSize(widthMeasureSpec);
        int origHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = origWidth;
        int height = origHeight;
        // Fits width first: 1080x1920 offered at 16:9 gives height 607, so 1080x607. 1920x1080
        // offered at 4:3 gives height 1440, which is too tall, so the width becomes 1440 instead.
        if (aspectRatio > 0) {
            int tempHeight = (int)(origWidth / aspectRatio);
            if (tempHeight > origHeight) {
                width = (int)(origHeight * aspectRatio);
            }
            else {
                height = tempHeight;
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
