/*
 * Tints a view with the dim color while a touch is down on it, and clears its background on
 * release, on cancel, or once the touch leaves its bounds. Returning false leaves the event
 * unconsumed, so the view's own click handling still runs.
 */
package com.norratia.android.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.norratia.android.Norratia;
import app.util.NorratiaUtils;

@SuppressLint("ClickableViewAccessibility")
public final class DimOnTouchListener implements View.OnTouchListener {
    public final boolean onTouch(View viewButton, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (x < 0.0f || x > ((float) viewButton.getWidth()) || y < 0.0f || y > ((float) viewButton.getHeight())) {
            viewButton.setBackground(null);
            return false;
        }
        switch (event.getAction()) {
            // Actions 0, 1 and 3 are MotionEvent down, up and cancel; moves inside the bounds
            // leave the tint as it is.
            case 0:
                viewButton.setBackgroundColor(NorratiaUtils.getColor("norratiaDimButton"));
                break;
            case 1:
            case 3:
                viewButton.setBackground(null);
                break;
        }
        return false;
    }
}
