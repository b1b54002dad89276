/*
 * Describes a codec by name, MIME type and color format, and tests whether a codec's advertised
 * MIME type and color formats include that pair. The copy constructor duplicates all four fields.
 */
package com.norratia.android;

import com.norratia.android.server.model.Dimensions;

final class CodecMatcher {
    String name;
    String mimeType;
    int format;
    Dimensions profile;

    CodecMatcher(CodecMatcher other) {
        name = other.name;
        mimeType = other.mimeType;
        format = other.format;
        profile = other.profile;
    }

    CodecMatcher(String name, String mimeType, int format, Dimensions profile) {
        this.name = name;
        this.mimeType = mimeType;
        this.format = format;
        this.profile = null;
    }

    /**
     * A match needs an exact MIME type match and this format somewhere in colorFormats. An empty
     * array never matches, and the loop stops at the first equal entry.
     */
    final boolean matches(String mimeType, int[] colorFormats) {
        if (mimeType.equals(this.mimeType)) {
            boolean matchingColorFormat = false;
            for (int i : colorFormats) {
                if (this.format == i) {
                    matchingColorFormat = true;
                    break;
                }
            }
            if (matchingColorFormat) {
                return true;
            }
        }
        return false;
    }
}
