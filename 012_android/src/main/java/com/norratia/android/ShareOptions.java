/*
 * Holds the caption and the chosen destination names for one share.
 */
package com.norratia.android;

import java.util.HashSet;

public final class ShareOptions {
	public String caption;
	public HashSet<String> destinations;

	public ShareOptions() {
		destinations = new HashSet<String>();
	}
}
