package com.norratia.android.ui.account;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches around the share form take the focus off the description field, which brings the tab
 * bar back through its focus listener. The touch itself is passed on.
 */
final class TouchInterceptorListener implements View.OnTouchListener {
    private ShareFragment fragment;

    TouchInterceptorListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Toggling focusability clears the field's focus without disabling it.
        fragment.descriptionEdit.setFocusable(false);
        fragment.descriptionEdit.setFocusableInTouchMode(false);
        // The field stays enabled throughout, so it can take focus again on the next tap.
        fragment.descriptionEdit.setEnabled(true);
        fragment.descriptionEdit.setFocusable(true);
        fragment.descriptionEdit.setFocusableInTouchMode(true);
        // Returning false lets the touched view handle the event as usual.
        return false;
    }
}
