package com.norratia.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes all touches that have a move action to prevent the web view from
 * moving in response to finger gestures.
 */
final class MoveConsumingTouchListener implements View.OnTouchListener
{
    /**
     * Returning true for ACTION_MOVE consumes drags. Down and up events still pass through, so
     * taps work.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int action = event.getAction();

        return action == MotionEvent.ACTION_MOVE;
    }
}
