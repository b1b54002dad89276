/*
 * Gives the baseline encoder capabilities that ConfiguredCapabilities builds on. isSupported
 * checks the API level and the device whitelist once and caches the result. getSupportedSizes
 * builds a candidate size list from the reference size or from camcorder profiles, then turns each
 * size to the reference's orientation and rounds it down to a multiple of 16. The remaining
 * getters return fixed defaults: an unpadded layout with chroma at half width and half height, and
 * no codec.
 */
package com.norratia.android.encoder;

import android.media.CamcorderProfile;

import com.norratia.android.Norratia;
import com.norratia.android.devicewhitelist.WhitelistManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

class DefaultCapabilities extends EncoderCapabilities {

    /**
     * checked makes isSupported run its tests only once; supported and unsupportedReason keep the
     * result.
     */
    private boolean checked;
    private boolean supported;
    private String unsupportedReason;

    private void setUnsupportedReason(String text) {
        unsupportedReason = text;
        // A later failed check overwrites the reason, so the last failing test is the one
        // reported.
        supported = false;
    }

    private static boolean isJellyBeanOrNewer() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isSupported() {
        // Support starts as true and each failed test clears it. On an older API level with the
        // device whitelisted, the SDK reason is replaced by the "Android version incompatable"
        // one; on an older API level without the whitelist, the reported reason is the whitelist
        // one.
        if (!checked) {
            supported = true;
            if (!isJellyBeanOrNewer()) {
                setUnsupportedReason("Android SDK version " + android.os.Build.VERSION_CODES.JELLY_BEAN + " required.");
            }

            // Lowercasing with Locale.ENGLISH keeps the result the same whatever the device's
            // locale.
            String board = android.os.Build.BOARD.toLowerCase(Locale.ENGLISH);
            String device = android.os.Build.DEVICE;

            if (!WhitelistManager.isWhitelisted()) {
                setUnsupportedReason("Device not whitelisted: board = " + board + " device = " + device);
            }
            else {
                if (!isJellyBeanOrNewer()) {
                    setUnsupportedReason("All boards whitelisted, Norratia recording still " +
                            "disabled, because Android version incompatable.");
                }
                else {
                    Norratia.Logger.verbose("Testing on board: " + board);
                }
            }

            checked = true;
        }

        return supported;
    }

    @Override
    public final String getUnsupportedReason() {
        // Returns null until isSupported has run, and also when the device passed every test.
        return unsupportedReason;
    }

    @Override
    public final boolean supportsTextureEncoding() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean supportsSurfaceEncoding() {
        // Surface input needs API 18, texture encoding only API 14.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isForceSurfaceInput() {
        return false;
    }

    @Override
    public boolean isUseDirectBuffer() {
        return false;
    }

    @Override
    public boolean isRotationAllowed() {
        return true;
    }

    @Override
    public boolean isScalingAllowed() {
        return true;
    }

    @Override
    public boolean isBufferAligned() {
        return true;
    }

    /**
     * Clears the low four bits of each size in place, rounding it down to a multiple of 16; for
     * example 1080 becomes 1072, while 720 and 1280 stay the same.
     */
    private static void alignToMacroblock(List<Dimensions> reference) {
        for (Dimensions size : reference) {
            size.width &= ~0xf;
            size.height &= ~0xf;
        }
    }

    // Swaps each size so that it has the same orientation as the reference.
    static void matchOrientation(Dimensions bypass, List<Dimensions> returning) {
        if (bypass == null) {
            return;
        }
        // A square reference counts as landscape; for example, with a 1080x1920 reference, a
        // 1280x720 size becomes 720x1280.
        boolean portrait = bypass.height > bypass.width;
        for (Dimensions size : returning) {
            if (portrait != (size.height > size.width)) {
                int swap = size.height;
                size.height = size.width;
                size.width = swap;
            }
        }
    }

    @Override
    public List<Dimensions> getSupportedSizes(Dimensions bypass) {
        List<Dimensions> returning = new ArrayList<Dimensions>();
        if (supportsSurfaceEncoding()) {
            if (bypass == null) {
                // With surface input and no reference, the result is an empty list.
                return returning;
            }
            // For example, 1080x1920 gives 1080x1920 and 540x960, which alignment turns into
            // 1072x1920 and 528x960.
            returning.add(new Dimensions(bypass.width, bypass.height));
            returning.add(new Dimensions(bypass.width / 2, bypass.height / 2));
        }
        else {
            if (bypass != null) {
                int lowSize = bypass.width > bypass.height ? bypass.height : bypass.width;
                int highSize = bypass.width > bypass.height ? bypass.width : bypass.height;
                float ratio = ((float) highSize) / ((float) lowSize);
                // For example, 1080x1920 has 2,073,600 pixels and a ratio of 1920/1080 ≈ 1.78, so
                // 768x1280 is listed first.
                if (bypass.width * bypass.height > 860000 && ratio > 1.5f && ratio < 1.83f) {
                    returning.add(new Dimensions(768, 1280));
                }
            }
            CamcorderProfile cp = CamcorderProfile.get(1);
            // Without profile 1, a fixed list is used: the reference size, 720x1280, half the
            // reference size, and 480x640, with the reference entries left out when no reference
            // is given.
            if (cp == null) {
                if (bypass != null) {
                    returning.add(new Dimensions(bypass.width, bypass.height));
                }
                returning.add(new Dimensions(720, 1280));
                if (bypass != null) {
                    returning.add(new Dimensions(bypass.width / 2, bypass.height / 2));
                }
                returning.add(new Dimensions(480, 640));
            }
            else {
                // Each profile that exists adds its frame size, in the order 5, 4, 1, 0; duplicate
                // sizes are kept.
                if (CamcorderProfile.hasProfile(5)) {
                    cp = CamcorderProfile.get(5);
                    returning.add(new Dimensions(cp.videoFrameWidth, cp.videoFrameHeight));
                }
                if (CamcorderProfile.hasProfile(4)) {
                    cp = CamcorderProfile.get(4);
                    returning.add(new Dimensions(cp.videoFrameWidth, cp.videoFrameHeight));
                }
                if (CamcorderProfile.hasProfile(1)) {
                    cp = CamcorderProfile.get(1);
                    returning.add(new Dimensions(cp.videoFrameWidth, cp.videoFrameHeight));
                }
                if (CamcorderProfile.hasProfile(0)) {
                    cp = CamcorderProfile.get(0);
                    returning.add(new Dimensions(cp.videoFrameWidth, cp.videoFrameHeight));
                }
            }
        }
        // Orientation is matched before alignment, so the rounding applies to the final width and
        // height.
        matchOrientation(bypass, returning);
        alignToMacroblock(returning);
        return returning;
    }

    @Override
    public CodecEntry getCodecInfo() {
        return null;
    }

    @Override
    public int getPlanePadding(boolean firstPlane) {
        return 0;
    }

    @Override
    public int getChromaOffset(boolean firstPlane) {
        return 0;
    }

    /**
     * The defaults describe a frame with no padding: the luma stride is the width and the slice
     * height is the height.
     */
    @Override
    public int getStride(boolean firstPlane, int width) {
        return width;
    }

    @Override
    public int getSliceHeight(boolean firstPlane, int height) {
        return height;
    }

    @Override
    public int getChromaStride(boolean firstPlane, int width) {
        // Chroma planes are half the width and half the height; odd sizes round down through
        // integer division.
        return width / 2;
    }

    @Override
    public int getChromaSliceHeight(boolean firstPlane, int height) {
        return height / 2;
    }

    @Override
    public int getKeyFrameInterval() {
        return 2;
    }

    @Override
    public double getBitsPerPixel() {
        return 0.02666666667D;
    }

    @Override
    public String getCodecName() {
        return null;
    }

}
