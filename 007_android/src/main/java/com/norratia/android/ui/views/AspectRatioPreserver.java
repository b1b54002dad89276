package com.norratia.android.ui.views;

import android.view.View;

/**
 * Shared measuring logic that fits a view to a width/height ratio inside the space its parent
 * offers.
 */
public class AspectRatioPreserver
{
    private View view;
    /**
     * A negative ratio means "unknown" and makes the view measure to zero size.
     */
    private double aspectRatio = -1.0f;

    public AspectRatioPreserver(View view)
    {
        this.view = view;
    }

    /**
     * Set the aspect ratio of the preview in terms of width/height
     */
    public void setAspectRatio(int width, int height)
    {
        // A zero or negative height cannot give a ratio, so the ratio falls back to unknown.
        if (height > 0)
        {
            aspectRatio = (double) width/height;
        }
        else
        {
            aspectRatio = -1.0f;
        }
        view.requestLayout();
    }

    /**
     * Gets the aspect ratio of the preview in terms of width/height
     */
    public double getAspectRatio()
    {
        return aspectRatio;
    }

    /**
     * Takes the measure specs passed to a call to an overridden View#onMeasure()
     * and fits them to the current aspect ratio.
     * @return exact measure specs for the view (as an array [width, height])
     */
    public int[] measure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int width = desiredWidth;
        int height = desiredHeight;

        // Fits the largest box of the ratio inside the offered size. Example: offered 1000x500 at
        // ratio 16/9 gives height 562, too tall, so width becomes 888 and height stays 500.
        if (aspectRatio > 0)
        {
            final int tmpHeight = (int)(width / aspectRatio);
            if (tmpHeight > height)
            {
                final int tmpWidth = (int) (height * aspectRatio);
                width = tmpWidth;
            }
            else
            {
                height = tmpHeight;
            }
        }
        else
        {
            width = height = 0;
        }

        // Both results are EXACTLY specs, so the caller's onMeasure cannot grow or shrink them.
        width = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        height = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        int[] result = new int[2];
        result[0] = width;
        result[1] = height;
        return result;
    }
}
