/*
 * Overlays a centred spinner on a view group and later removes it; one fixed view id marks the
 * overlay and is the only link between the insert and remove calls.
 */
package com.norratia.android;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class WaitingProgressBarInserter {

	public static void insertInto(ViewGroup view) {
		// Checking for the fixed id first makes repeated inserts harmless, so only one overlay
		// container exists for removeFrom to find.
		if (view.findViewById(31415926) != null) {
			return;
		}

		final ProgressBar pb = new ProgressBar(view.getContext());
		// The spinner is centred in a full-size overlay.
		pb.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		FrameLayout container = new FrameLayout(view.getContext());
		container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(pb);
		container.setId(31415926);
		view.addView(container);
	}

	public static void removeFrom(ViewGroup view) {
		final View container = view.findViewById(31415926);
		if (container != null) {
			view.removeView(container);
		}
	}
}
