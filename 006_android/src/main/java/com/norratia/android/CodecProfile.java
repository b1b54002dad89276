package com.norratia.android;

import com.norratia.android.server.model.Dimensions;

/**
 * Codec name, MIME type and flags, with a FrameTime parent.
 */
final class CodecProfile {
	String name;
	String mimeType;
	int flags;
	Dimensions parent;

	CodecProfile(CodecProfile source) {
		name = source.name;
		mimeType = source.mimeType;
		flags = source.flags;
		parent = source.parent;
	}

	CodecProfile(String name, String mimeType, int flags, Dimensions parent) {
		this.name = name;
		this.mimeType = mimeType;
		this.flags = flags;
		// The parent argument is stored here, so profiles built with this constructor keep
		// the given parent.
		this.parent = parent;
	}
}
