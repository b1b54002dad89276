/*
 * Declares the queries a codec description must answer: yes/no feature flags, its name and
 * CodecProfile, the profile sizes under a parent Dimensions, and bitrate, width and height limits.
 * The limits take an encoder flag, and width and height also a frame rate.
 */
package com.norratia.android;

import java.util.List;
import com.norratia.android.server.model.Dimensions;

abstract class CodecCapabilities {
    abstract boolean isEncoder();

    abstract boolean isHardwareAccelerated();

    abstract boolean isAdaptive();

    abstract boolean isSecure();

    abstract boolean isTunneled();

    abstract boolean isVariableBitrate();

    abstract List<Dimensions> getProfiles(Dimensions parent);

    abstract CodecProfile getProfile();

    abstract String getName();

    abstract int getMinBitrate(boolean encoder);

    abstract int getMaxBitrate(boolean encoder);

    abstract int getMinWidth(boolean encoder, int frameRate);

    abstract int getMaxWidth(boolean encoder, int frameRate);

    abstract int getMinHeight(boolean encoder, int frameRate);

    abstract int getMaxHeight(boolean encoder, int frameRate);
}
