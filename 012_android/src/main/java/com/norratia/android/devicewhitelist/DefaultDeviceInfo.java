/*
 * Supplies the answers used when a device has no entry in the profile table, and is the base that
 * ConfiguredDeviceInfo overrides. It gates support on the SDK level and on
 * WhitelistManager.isWhitelisted, caching the outcome and its reason text after the first check.
 * It also builds a list of candidate encode sizes from the screen size or from CamcorderProfile
 * levels. Each size is then turned to the screen's orientation and rounded down to a multiple of
 * 16.
 */
package com.norratia.android.devicewhitelist;

import android.media.CamcorderProfile;
import android.os.Build;

import com.norratia.android.Norratia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

class DefaultDeviceInfo extends EncoderConfig {
    /**
     * Set once supportsAudio has run its checks; supported and unsupportedReason are only
     * meaningful after that.
     */
    private boolean checked;
    private boolean supported;
    private String unsupportedReason;

    /**
     * Records why support is off. A later call overwrites the reason, so the text of the last
     * failing check is the one kept.
     */
    private void setUnsupportedReason(String reason) {
        this.unsupportedReason = reason;
        this.supported = false;
    }

    private static boolean isSdkAtLeast16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public final boolean supportsAudio() {
        if (!this.checked) {
            // Starts from supported and lets each failing check clear it, so the result is true
            // only when no check fails.
            this.supported = true;
            if (!isSdkAtLeast16()) {
                setUnsupportedReason("Android SDK version 16 required.");
            }
            String boardName = Build.BOARD.toLowerCase(Locale.ENGLISH);
            String deviceName = Build.DEVICE;
            // A reason set here replaces the SDK message above. Example: on SDK 15 with a
            // whitelisted device the text becomes the incompatible-version message; if the device
            // is not whitelisted, the text names the board and device instead.
            if (!WhitelistManager.isWhitelisted()) {
                setUnsupportedReason("Device not whitelisted: board = " + boardName + " device = " + deviceName);
            } else if (!isSdkAtLeast16()) {
                setUnsupportedReason("All boards whitelisted, Norratia recording still disabled, because Android version incompatable.");
            } else {
                Norratia.Logger.info("Testing on board: " + boardName);
            }
            this.checked = true;
        }
        return this.supported;
    }

    /**
     * Returns the reason stored by supportsAudio, which stays null until that method has run and
     * found a failing check.
     */
    @Override
    public final String getMimeType() {
        return this.unsupportedReason;
    }

    @Override
    public final boolean supportsVideo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public final boolean isHighQuality() {
        // API level 18 and up; this also switches getCompatibleSizes to screen-based sizes and
        // ConfiguredDeviceInfo to a surface color format.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public boolean requiresKeyFrames() {
        return false;
    }

    @Override
    public CodecEntry getOutputFormat() {
        return null;
    }

    @Override
    public boolean isLowLatency() {
        return false;
    }

    @Override
    public boolean supportsStereo() {
        return true;
    }

    @Override
    public boolean supportsPortrait() {
        return true;
    }

    @Override
    public boolean usesHardwareEncoder() {
        return true;
    }

    @Override
    public int getMaxBitrate(boolean portrait) {
        return 0;
    }

    @Override
    public int getMinBitrate(boolean portrait) {
        return 0;
    }

    @Override
    public int getPaddedWidth(boolean portrait, int width) {
        return width;
    }

    @Override
    public int getPaddedHeight(boolean portrait, int height) {
        return height;
    }

    @Override
    public int getStrideX(boolean portrait, int strideX) {
        // Halves with integer division, e.g. both 720 and 721 give 360.
        return strideX / 2;
    }

    @Override
    public int getStrideY(boolean portrait, int strideY) {
        return strideY / 2;
    }

    private static void alignToMacroblocks(List<Dimensions> sizes) {
        for (Dimensions s : sizes) {
            // Masking with -16 clears the low four bits, rounding a non-negative value down to a
            // multiple of 16; e.g. 1080 becomes 1072 and 720 stays 720.
            s.width &= -16;
            s.height &= -16;
        }
    }

    /**
     * Swaps, in place, the width and height of each entry whose orientation differs from
     * matchSize. Only strictly taller-than-wide counts as portrait, so a square counts as
     * landscape. Example: with matchSize 1080x1920, an entry of 1280x720 becomes 720x1280.
     */
    static void matchOrientation(Dimensions matchSize, List<Dimensions> sizes) {
        boolean matchIsPortrait;
        boolean currentIsPortrait;
        if (matchSize.height > matchSize.width) {
            matchIsPortrait = true;
        } else {
            matchIsPortrait = false;
        }
        for (Dimensions s : sizes) {
            if (s.height > s.width) {
                currentIsPortrait = true;
            } else {
                currentIsPortrait = false;
            }
            if (matchIsPortrait != currentIsPortrait) {
                int temp = s.height;
                s.height = s.width;
                s.width = temp;
            }
        }
    }

    @Override
    public List<Dimensions> getCompatibleSizes(Dimensions deviceDimensions) {
        List<Dimensions> sizes = new ArrayList();
        if (isHighQuality()) {
            // With no screen size there is nothing to base sizes on, so an empty list returns
            // before orientation matching and rounding. Otherwise full and half screen size are
            // offered; e.g. 1080x1920 gives 1072x1920 and 528x960 after rounding.
            if (deviceDimensions == null) {
                return sizes;
            }
            sizes.add(new Dimensions(deviceDimensions.width, deviceDimensions.height));
            sizes.add(new Dimensions(deviceDimensions.width / 2, deviceDimensions.height / 2));
        } else {
            if (deviceDimensions != null) {
                int shortDimension;
                int longDimension;
                if (deviceDimensions.width > deviceDimensions.height) {
                    shortDimension = deviceDimensions.height;
                } else {
                    shortDimension = deviceDimensions.width;
                }
                if (deviceDimensions.width > deviceDimensions.height) {
                    longDimension = deviceDimensions.width;
                } else {
                    longDimension = deviceDimensions.height;
                }
                // Adds 768x1280 for screens over 860000 pixels with a long-to-short ratio strictly
                // between 1.5 and 1.83. For example, 720x1280 (921600 pixels, ratio 1.78)
                // qualifies, while 480x800 (384000 pixels) does not.
                if (deviceDimensions.width * deviceDimensions.height > 860000 && ((float) longDimension) / ((float) shortDimension) > 1.5f && ((float) longDimension) / ((float) shortDimension) < 1.83f) {
                    sizes.add(new Dimensions(768, 1280));
                }
            }
            // When get(1) returns null, fixed fallbacks around the screen size are used.
            // Otherwise, each of levels 5, 4, 1 and 0 that hasProfile reports adds its frame size,
            // in that order. Duplicate sizes are not removed.
            if (CamcorderProfile.get(1) == null) {
                if (deviceDimensions != null) {
                    sizes.add(new Dimensions(deviceDimensions.width, deviceDimensions.height));
                }
                sizes.add(new Dimensions(720, 1280));
                if (deviceDimensions != null) {
                    sizes.add(new Dimensions(deviceDimensions.width / 2, deviceDimensions.height / 2));
                }
                sizes.add(new Dimensions(480, 640));
            } else {
                if (CamcorderProfile.hasProfile(5)) {
                    CamcorderProfile profile = CamcorderProfile.get(5);
                    sizes.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }
                if (CamcorderProfile.hasProfile(4)) {
                    CamcorderProfile profile = CamcorderProfile.get(4);
                    sizes.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }
                if (CamcorderProfile.hasProfile(1)) {
                    CamcorderProfile profile = CamcorderProfile.get(1);
                    sizes.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }
                if (CamcorderProfile.hasProfile(0)) {
                    CamcorderProfile profile = CamcorderProfile.get(0);
                    sizes.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }
            }
        }
        // Without a screen size the entries keep their listed orientation; rounding still applies.
        if (deviceDimensions != null) {
            matchOrientation(deviceDimensions, sizes);
        }
        alignToMacroblocks(sizes);
        return sizes;
    }
}
