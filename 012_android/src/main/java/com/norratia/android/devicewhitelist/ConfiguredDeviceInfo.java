/*
 * Wraps one FrameFormat entry from the device table and answers the EncoderConfig queries from its
 * fields. It falls back to DefaultDeviceInfo's answers in two cases: for the output format when
 * the codec fields are incomplete, and for sizes when no size is set.
 * WhitelistManager.getDeviceInfo builds it for a matched device, and its class is what
 * WhitelistManager.isWhitelisted tests for in its fallback. The padding and stride methods each
 * return a configured value when it is non-zero, and otherwise derive one from the width passed
 * in.
 */
package com.norratia.android.devicewhitelist;

import android.media.MediaCodecInfo;


import java.util.ArrayList;
import java.util.List;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

final class ConfiguredDeviceInfo extends DefaultDeviceInfo {
    private FrameFormat profile;

    ConfiguredDeviceInfo(FrameFormat profile1) {
        this.profile = profile1;
    }

    @Override
    public final CodecEntry getOutputFormat() {
        // A missing codec name or MIME type, or a profile of -1, drops to the inherited result,
        // which DefaultDeviceInfo gives as null.
        if (this.profile.codecName == null || this.profile.mimeType == null || this.profile.profile == -1) {
            return super.getOutputFormat();
        }
        // On API level 18 and up the third CodecEntry argument is COLOR_FormatSurface instead of
        // the configured profile value.
        return isHighQuality() ? new CodecEntry(this.profile.codecName, this.profile.mimeType, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, null) : new CodecEntry(this.profile.codecName, this.profile.mimeType, this.profile.profile, null);
    }

    @Override
    public final List<Dimensions> getCompatibleSizes(Dimensions deviceDimensions) {
        if (this.profile.size == null) {
            return super.getCompatibleSizes(deviceDimensions);
        }
        List<Dimensions> sizes = new ArrayList();
        // The profile's own Dimensions object goes into the list, so the orientation swap below
        // changes the stored profile size too. deviceDimensions must be non-null because
        // matchOrientation reads its fields. Example: a stored 720x1280 with a 1920x1080 device
        // becomes 1280x720. Unlike the default path, no rounding to multiples of 16 follows.
        sizes.add(this.profile.size);
        DefaultDeviceInfo.matchOrientation(deviceDimensions, sizes);
        return sizes;
    }

    @Override
    public final boolean requiresKeyFrames() {
        return this.profile.useHardware;
    }

    @Override
    public final boolean isLowLatency() {
        return this.profile.useSoftware;
    }

    @Override
    public final boolean supportsStereo() {
        return this.profile.paddingEnabled;
    }

    @Override
    public final boolean usesHardwareEncoder() {
        return this.profile.interlacingEnabled;
    }

    @Override
    public final int getMaxBitrate(boolean portrait) {
        return portrait ? this.profile.yPadding : this.profile.uvPadding;
    }

    @Override
    public final int getMinBitrate(boolean portrait) {
        return portrait ? this.profile.uOffset : this.profile.vOffset;
    }

    @Override
    public final int getPaddedWidth(boolean portrait, int width) {
        int i = 0;
        if (portrait) {
            // Portrait reads paddedWidth and landscape reads alignedHeight. A value of 0 means
            // unset, so the passed width comes back; e.g. 0 with width 720 gives 720.
            if (this.profile.paddedWidth != 0) {
                i = this.profile.paddedWidth;
            }
            return i != 0 ? this.profile.paddedWidth : width;
        }
        if (this.profile.alignedHeight != 0) {
            i = this.profile.alignedHeight;
        }
        return i != 0 ? this.profile.alignedHeight : width;
    }

    @Override
    public final int getPaddedHeight(boolean portrait, int width) {
        int i = 0;
        if (portrait) {
            if (this.profile.paddedWidthUv != 0) {
                i = this.profile.paddedWidthUv;
            }
            return i != 0 ? this.profile.paddedWidthUv : width;
        }
        if (this.profile.alignedHeightUv != 0) {
            i = this.profile.alignedHeightUv;
        }
        return i != 0 ? this.profile.alignedHeightUv : width;
    }

    @Override
    public final int getStrideX(boolean portrait, int width) {
        int i = 0;
        if (portrait) {
            // Zero means unset here too, and the fallback halves the width with integer division,
            // e.g. 721 gives 360.
            if (this.profile.halfWidth != 0) {
                i = this.profile.halfWidth;
            }
            return i != 0 ? this.profile.halfWidth : width / 2;
        }
        if (this.profile.halfAlignedHeight != 0) {
            i = this.profile.halfAlignedHeight;
        }
        return i != 0 ? this.profile.halfAlignedHeight : width / 2;
    }

    @Override
    public final int getStrideY(boolean portrait, int width) {
        int i = 0;
        if (portrait) {
            if (this.profile.halfWidthUv != 0) {
                i = this.profile.halfWidthUv;
            }
            return i != 0 ? this.profile.halfWidthUv : width / 2;
        }
        if (this.profile.halfAlignedHeightUv != 0) {
            i = this.profile.halfAlignedHeightUv;
        }
        return i != 0 ? this.profile.halfAlignedHeightUv : width / 2;
    }

    @Override
    public final boolean supportsPortrait() {
        return this.profile.bFramesEnabled;
    }
}
