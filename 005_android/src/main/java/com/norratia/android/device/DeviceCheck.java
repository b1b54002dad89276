/*
 * Reports what the running device offers for recording, answering from the SDK level, a one-time
 * whitelist check and fixed values. hasCamera runs its checks once, caches the outcome in
 * supported and checked, and leaves the last failure message in failureReason, which getDeviceName
 * returns. getSupportedSizes builds candidate frame sizes from the target size and, below SDK 18,
 * from camcorder profiles. It then turns them to the target's orientation and rounds them down to
 * multiples of 16.
 */
package com.norratia.android.device;

import android.media.CamcorderProfile;
import android.os.Build;

import com.norratia.android.Norratia;
import com.norratia.android.devicewhitelist.WhitelistManager;
import com.norratia.android.core.CodecCandidate;
import com.norratia.android.server.model.Dimensions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class DeviceCheck extends DeviceProfile {
    private String failureReason;
    private boolean supported;
    /**
     * Set once hasCamera has run; later calls return the cached supported value without checking
     * again.
     */
    private boolean checked;

    /**
     * A later call replaces the message, so only the last failure set during a check is kept.
     */
    private void setFailureReason(final String reason) {
        failureReason = reason;
        supported = false;
    }

    private static boolean isSdk16OrNewer() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Each failed check clears supported, which starts true, so one failure is enough. Below SDK
     * 16 the SDK message is always overwritten by one of the whitelist messages, because both
     * whitelist branches also fail on such SDKs.
     */
    @Override
    public final boolean hasCamera() {
        if (!checked) {
            supported = true;

            if (!isSdk16OrNewer()) {
                setFailureReason("Android SDK version 16 required.");
            }

            final String board = Build.BOARD.toLowerCase(Locale.ENGLISH);
            final String device = Build.DEVICE;

            if (WhitelistManager.isWhitelisted()) {
                if (!isSdk16OrNewer()) {
                    setFailureReason("All boards whitelisted, Norratia recording still disabled, " +
                                     "because Android version incompatable.");
                } else {
                    Norratia.Logger.verbose("Testing on board: " + board);
                }
            } else {
                setFailureReason("Device not whitelisted: board = " + board + " device = " + device);
            }

            checked = true;
        }

        return supported;
    }

    /**
     * Returns the failure message left by hasCamera: null before hasCamera has run and null when
     * every check passed.
     */
    @Override
    public final String getDeviceName() {
        return failureReason;
    }

    @Override
    public final boolean hasMicrophone() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public boolean isSdk18OrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public boolean hasNativeAudio() {
        return false;
    }

    @Override
    public boolean hasHardwareEncoder() {
        return true;
    }

    @Override
    public boolean supportsHighFrameRate() {
        return true;
    }

    @Override
    public boolean supportsOpenGlEs3() {
        return false;
    }

    @Override
    public boolean isLowMemoryDevice() {
        return true;
    }

    // Round each size down to a multiple of 16.
    private static void alignToMacroblocks(final List<Dimensions> validCombos) {
        // Works in place on the list's own objects. Clearing the low four bits rounds down, so
        // 1080 becomes 1072, 540 becomes 528, and any value from 0 to 15 becomes 0.
        final Iterator dimensionsIterator = validCombos.iterator();

        while (dimensionsIterator.hasNext()) {
            final Dimensions dimension = (Dimensions) dimensionsIterator.next();
            dimension.width &= ~0xf;
            dimension.height &= ~0xf;
        }
    }

    /**
     * Swaps width and height in place for each size whose orientation differs from the target's. A
     * size is portrait only when it is strictly taller than wide, so squares count as landscape.
     * For a 1080x1920 target a 1280x720 size becomes 720x1280, and for a square target every
     * portrait size is turned landscape.
     */
    static void matchOrientation(final Dimensions target, final List<Dimensions> supportedSizes) {
        // If target screen size is portrait, rotate videos so they are taller than they are wide.
        final boolean isPortrait = target.height > target.width;

        final Iterator supportedIterator = supportedSizes.iterator();

        while (supportedIterator.hasNext()) {
            final Dimensions size = (Dimensions) supportedIterator.next();
            final boolean sizeIsPortrait = size.height > size.width;

            if (sizeIsPortrait != isPortrait) {
                final int swap = size.height;
                size.height = size.width;
                size.width = swap;
            }
        }
    }

    /**
     * Returns a new list on each call; it may hold duplicates, because nothing removes them. On
     * SDK 18 and newer a null target gives an empty list. Otherwise it gives the target and its
     * half size, so 1080x1920 yields 1080x1920 and 540x960, which are aligned to 1072x1920 and
     * 528x960.
     */
    @Override
    public List<Dimensions> getSupportedSizes(final Dimensions target) {
        final List<Dimensions> validCombos = new ArrayList();

        if (isSdk18OrNewer()) {
            if (target == null) {
                return validCombos;
            }
            validCombos.add(new Dimensions(target.width, target.height));
            validCombos.add(new Dimensions(target.width / 2, target.height / 2));
        } else {
            if (target != null) {
                final int minDimension = target.width > target.height ? target.height : target.width;
                final int maxDimension = target.width > target.height ? target.width : target.height;
                final float ratio = maxDimension / (float) minDimension;

                // Worked example: a 1080x1920 target has area 2073600 and ratio 1.78, so 768x1280
                // is added; a 600x1024 target has area 614400 and gets nothing here.
                if (target.width * target.height > 860000 && ratio > 1.5 && ratio < 1.83) {
                    // Large screens with an aspect ratio close to 16:9 also get a 768x1280 size.
                    validCombos.add(new Dimensions(768, 1280));
                }
            }

            // With a null target this branch still adds the two fixed sizes, and they keep their
            // given orientation because matchOrientation is skipped.
            if (CamcorderProfile.get(1) == null) {
                // No high quality camcorder profile, so fall back to fixed sizes.
                if (target != null) {
                    validCombos.add(new Dimensions(target.width, target.height));
                }

                validCombos.add(new Dimensions(720, 1280));

                if (target != null) {
                    validCombos.add(new Dimensions(target.width / 2, target.height / 2));
                }

                validCombos.add(new Dimensions(480, 640));
            } else {
                // Add the frame sizes of the available camcorder quality profiles.
                if (CamcorderProfile.hasProfile(5)) {
                    // Profiles are checked in the order 5, 4, 1, 0, so the list follows that order
                    // after any 768x1280 entry.
                    final CamcorderProfile profile = CamcorderProfile.get(5);
                    validCombos.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }

                if (CamcorderProfile.hasProfile(4)) {
                    final CamcorderProfile profile = CamcorderProfile.get(4);
                    validCombos.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }

                if (CamcorderProfile.hasProfile(1)) {
                    final CamcorderProfile profile = CamcorderProfile.get(1);
                    validCombos.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }

                if (CamcorderProfile.hasProfile(0)) {
                    final CamcorderProfile profile = CamcorderProfile.get(0);
                    validCombos.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                }
            }
        }

        if (target != null) {
            matchOrientation(target, validCombos);
        }
        alignToMacroblocks(validCombos);
        return validCombos;
    }

    @Override
    public int getFrameRateLimit(final boolean override) {
        return 0;
    }

    @Override
    public int getBitrateLimit(final boolean override) {
        return 0;
    }

    @Override
    public int getVideoWidth(final boolean override, final int videoWidth) {
        return videoWidth;
    }

    @Override
    public int getVideoHeight(final boolean override, final int videoHeight) {
        return videoHeight;
    }

    /**
     * Halves by integer division and ignores override, so 128000 becomes 64000.
     */
    @Override
    public int getAudioBitrate(final boolean override, final int audioBitrate) {
        return audioBitrate / 2;
    }

    /**
     * Integer halving with override ignored: 44100 becomes 22050.
     */
    @Override
    public int getAudioSampleRate(final boolean override, final int audioSampleRate) {
        return audioSampleRate / 2;
    }

    @Override
    public CodecCandidate getDeviceInfo() {
        return null;
    }

    @Override
    public String getEncoderName() {
        return null;
    }

    /**
     * Depends only on SDK level 16 or newer, not on the whitelist or on hasCamera's cached result.
     */
    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public final boolean hasFrontCamera() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

}
