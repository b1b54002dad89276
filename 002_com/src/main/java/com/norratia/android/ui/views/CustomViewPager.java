package com.norratia.android.ui.views;

import android.support.v4.view.ViewPager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.util.NorratiaUtils;

/**
 * A view pager that allows the ability to disable swipes
 */
public class CustomViewPager extends ViewPager {
    /**
     * Swiping is off by default. Only the XML attribute can enable it, and the single-argument
     * constructor always leaves it disabled.
     */
    private boolean allowSwipe = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                NorratiaUtils.getStyleableArray("CustomViewPager"),
                0, 0);
        // The typed array must be recycled even if reading fails, hence the finally block.
        try {
            allowSwipe = typedArray.getBoolean(NorratiaUtils.getStyleableAttr("CustomViewPager", "allowPageSwipe"), false);
        }
        finally {
            typedArray.recycle();
        }
    }

    // Overridden to enable/disable swipes if we don't want to allow them in a specific instance
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When swiping is disabled, touches are neither handled nor intercepted, so child views
        // still receive them.
        boolean handled = false;
        if (allowSwipe) {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    // Overridden to enable/disable swipes if we don't want to allow them in a specific instance
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        if (allowSwipe) {
            intercepted = super.onInterceptTouchEvent(event);
        }
        return intercepted;
    }
}
