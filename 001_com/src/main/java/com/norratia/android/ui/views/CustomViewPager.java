/*
 * A KC_i subclass that drops all touch input, so pages cannot be swiped, unless the allowPageSwipe
 * styleable attribute is true in the XML that inflates it. Instances made with only a Context
 * always have swiping off.
 */
package com.norratia.android.ui.views;

import a.a.a.e.KC_i;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norratia.android.Norratia;

public class CustomViewPager extends KC_i {

    private boolean mAllowSwipe = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Find swipe behavior
        TypedArray a = context.getTheme().obtainStyledAttributes(
                                        attrs,
                                        Norratia.getStyleable("CustomViewPager"),
                                        0,
                                        0);

        try {
            // Defaults to false when the attribute is absent. The finally block recycles the
            // TypedArray even if the lookup throws.
            mAllowSwipe = a.getBoolean(Norratia.getStyleableAttrIndex("CustomViewPager", "allowPageSwipe"), false);
        } finally {
            a.recycle();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so it passes back up to the parent views.
        if (!mAllowSwipe)
            return false;

        return super.onTouchEvent(event);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false without intercepting leaves every touch to the child pages.
        if (!mAllowSwipe)
            return false;

        return super.onInterceptTouchEvent(event);
    }
}
