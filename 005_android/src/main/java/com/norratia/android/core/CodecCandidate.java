/*
 * A plain holder for one encoder choice: name, MIME type, color format and dimensions; matches()
 * tests it against a wanted MIME type and a set of color formats.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.Dimensions;

public final class CodecCandidate {
	public String name = null;
	public String mimeType = null;
	public int colorFormat = 0;
	public Dimensions dimensions = null;

	public CodecCandidate(String name, String mimeType, int colorFormat,
			Dimensions dimensions) {
		this.name = name;
		this.mimeType = mimeType;
		this.colorFormat = colorFormat;
		this.dimensions = dimensions;
	}

	/**
	 * Copies field by field, so both objects share the same Dimensions object.
	 */
	public CodecCandidate(CodecCandidate source) {
		this.name = source.name;
		this.mimeType = source.mimeType;
		this.colorFormat = source.colorFormat;
		this.dimensions = source.dimensions;
	}

	/**
	 * The MIME type must match exactly, then true only if colorFormat appears in the array; an
	 * empty array gives false.
	 */
	public boolean matches(String otherMimetype, int[] colorFormats) {
		if (!otherMimetype.equals(mimeType))
			return false;

		boolean result = false;
		int otherColorFormat = colorFormat;
		for (int otherFormat : colorFormats) {
			if (otherColorFormat == otherFormat) {
				result = true;
				break;
			}
		}

		return result;
	}
}
