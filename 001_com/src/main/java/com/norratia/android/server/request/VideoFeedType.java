package com.norratia.android.server.request;

/**
 * Order of a video feed page. The request sends the constant's name as the feed_type parameter.
 */
public enum VideoFeedType {
	/**
	 * Renaming a constant changes the feed_type value sent.
	 */
	FEATURED,
	RECENT
}
