package com.norratia.android.core;

import android.graphics.Bitmap;

/**
 * Holds a frame bitmap together with its index.
 */
public final class BitmapFrame {
	/**
	 * The index labels which frame this bitmap holds.
	 */
	int index;
	Bitmap bitmap;
}
