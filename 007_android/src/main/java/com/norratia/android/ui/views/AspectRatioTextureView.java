package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView whose measured size always keeps the ratio set through setAspectRatio.
 */
public class AspectRatioTextureView extends TextureView
{
    private AspectRatioPreserver preserver;

    public AspectRatioTextureView(Context context)
    {
        super(context);
        preserver = new AspectRatioPreserver(this);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        preserver = new AspectRatioPreserver(this);
    }


    /**
     * Set the aspect ratio of the preview in terms of width/height
     */
    public void setAspectRatio(int width, int height)
    {
        preserver.setAspectRatio(width, height);
    }

    /**
     * Gets the aspect ratio of the preview in terms of width/height
     */
    public double getAspectRatio()
    {
        return preserver.getAspectRatio();
    }

    /** Move view to the side to "hide" it but keep layout */
    public void hide()
    {
        // Pushed far off screen instead of using visibility, so the texture and its layout size
        // stay alive.
        setTranslationX((float) 1e6);
        requestLayout();
    }

    /** Show the view as it would normally be shown */
    public void show()
    {
        setTranslationX(0.0f);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int[] result = preserver.measure(widthMeasureSpec, heightMeasureSpec);

        int width = result[0];
        int height = result[1];
        // The specs from the preserver are already exact, so the superclass takes them as the
        // final size.
        super.onMeasure(width, height);
    }
}
