package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

public final class CodecEntry {
	public String name;
	public String mimeType;
	public int colorFormat;
	public Dimensions size;

	public CodecEntry(CodecEntry other) {
		name = other.name;
		mimeType = other.mimeType;
		colorFormat = other.colorFormat;
		size = other.size;
	}

	public CodecEntry(String name, String mimeType, int colorFormat, Dimensions size) {
		this.name = name;
		this.mimeType = mimeType;
		this.colorFormat = colorFormat;
		this.size = size;
	}

	//Whether this entry has the given mime type and one of the given color formats
	public final boolean supports(String mimeType, int[] colorFormats) {
		// True only on an exact mime type match and a color format listed in colorFormats.
		if (mimeType.equals(this.mimeType)) {
			for (int i = 0; i < colorFormats.length; i++) {
				if (colorFormat == colorFormats[i]) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * A description of the codec chosen, reported with the device's codec information.
	 */
	@Override
	public final String toString() {
		return "name=" + name + " mimeType=" + mimeType + " colorFormat=" + colorFormat
				+ (size != null ? " size=" + size.width + "x" + size.height : "");
	}
}
