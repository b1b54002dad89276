package com.squareup.picasso;

/**
 * Reaches Picasso's memory cache, which the library keeps package-private, so the SDK screens can
 * drop the thumbnails they loaded when they close.
 */
public final class PicassoTools {
	/**
	 * No instances, only the static helper.
	 */
	private PicassoTools() {
	}

	public static void clearCache(Picasso picasso) {
		// This compiles only because the class is in Picasso's own package, which gives it the
		// package-private cache field.
		picasso.cache.clear();
	}
}
