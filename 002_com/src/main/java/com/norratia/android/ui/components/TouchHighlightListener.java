/*
 * Highlights a view in a dim colour while a finger is down on it. The background is cleared on
 * release, on cancel, or as soon as the touch moves outside the view.
 */
package com.norratia.android.ui.components;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import app.util.NorratiaUtils;

public final class TouchHighlightListener implements View.OnTouchListener {
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Coordinates are relative to the view, so anything outside 0..width or 0..height means
		// the finger has left it. setBackground exists only from API 16, so older versions use
		// setBackgroundDrawable.
		if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				v.setBackground(null);
			} else {
				v.setBackgroundDrawable(null);
			}
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(NorratiaUtils.getColor("norratiaDimButton"));
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				v.setBackground(null);
			} else {
				v.setBackgroundDrawable(null);
			}
		}

		// Returning false leaves the event unconsumed, so the view's own click handling still
		// receives it.
		return false;
	}
}
