/*
 * Provides baseline capability settings. Recording passes through a one-time SDK and whitelist
 * gate that stores a reason when it refuses. Most flags and limits have fixed defaults. Candidate
 * recording sizes come from the screen size and camcorder profiles, and the device's encoders are
 * listed as JSON. ConfiguredCapability overrides the non-final getters from server config, while
 * final ones such as getAppKey, isUploadEnabled, isWifiOnly and getEventQueue keep this behaviour.
 */
package com.norratia.android.capability;

import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.norratia.android.Norratia;
import com.norratia.android.devicewhitelist.WhitelistManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

public class DeviceCapability
        extends Settings {
    /**
     * Set after the first isRecordingEnabled call, so the gate's outcome stays cached in supported
     * and rejectReason.
     */
    private boolean initialized;
    private boolean supported;
    /**
     * Holds the last reason passed to disableWithReason; stays null while the device is supported.
     */
    private String rejectReason;

    private void disableWithReason(String reason) {
        this.rejectReason = reason;
        this.supported = false;
    }

    private static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public boolean isRecordingEnabled() {
        if (!this.initialized) {
            // Starts as supported, and each failing check below clears it. With an old SDK on a
            // whitelisted board the second message overwrites the first; on a board that is not
            // whitelisted the whitelist message wins.
            this.supported = true;
            if (!isSdkVersionSupported()) {
                disableWithReason("Android SDK version 16 required.");
            }
            String board = Norratia.getBoard();
            String device = Norratia.getDevice();
            if (WhitelistManager.isWhitelisted()) {
                if (!isSdkVersionSupported()) {
                    disableWithReason("All boards whitelisted, Norratia recording still disabled, because Android version incompatable.");
                } else {
                    Norratia.Logger.verbose("Testing on board: " + board);
                }
            } else {
                disableWithReason("Device not whitelisted: board = " + board + " device = " + device);
            }
            this.initialized = true;
        }
        return this.supported;
    }

    @Override
    public final String getAppKey() {
        // Null until isRecordingEnabled has run and found the device unsupported.
        return this.rejectReason;
    }

    @Override
    public final boolean isUploadEnabled() {
        // True from API level 11 upward; isWifiOnly applies the same kind of check at API level
        // 17.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public boolean isHdEnabled() {
        return false;
    }

    @Override
    public boolean isAudioEnabled() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    // Rounds each dimension down to a multiple of 16.
    private static void clampDimensions(List<Dimensions> list) {
        for (Dimensions entry : list) {
            // Masking clears the low four bits; for example, 1080 becomes 1072 and 540 becomes
            // 528, while values already divisible by 16 stay the same.
            entry.width &= 0xFFFFFFF0;
            entry.height &= 0xFFFFFFF0;
        }
    }

    // Swaps width and height of each target entry whose orientation differs from dimensions.
    protected static void matchOrientation(Dimensions dimensions, List<Dimensions> target) {
        if (dimensions == null) {
            return;
        }
        // A square reference counts as landscape, so portrait entries are flipped while square and
        // landscape entries stay. A null reference leaves target untouched.
        boolean isPortrait = dimensions.height > dimensions.width;
        for (Dimensions entry : target) {
            if ((entry.height > entry.width) != isPortrait) {
                int tmp = entry.height;
                entry.height = entry.width;
                entry.width = tmp;
            }
        }
    }

    @Override
    public List<Dimensions> getDimensionsFor(Dimensions dimensions) {
        List<Dimensions> result = new ArrayList();
        if (dimensions != null) {
            // For a 1080x1920 screen: min 1080, max 1920, aspect about 1.78 and area 2,073,600, so
            // the first branch adds 768x1280. A 1536x2048 screen has aspect about 1.33 and adds
            // 768x1024 instead. Other shapes and smaller screens add nothing here.
            int min = dimensions.width > dimensions.height ? dimensions.height : dimensions.width;
            int max = dimensions.width > dimensions.height ? dimensions.width : dimensions.height;
            float aspect = (float) max / min;
            if ((dimensions.width * dimensions.height > 860000) && (aspect >= 1.5D) && (aspect < 1.83D)) {
                result.add(new Dimensions(768, 1280));
            } else if ((dimensions.width * dimensions.height > 700000) && (aspect > 1.17D) && (aspect < 1.5D)) {
                result.add(new Dimensions(768, 1024));
            }
        }
        // Without profile 1 a fixed list is used: screen size, 720x1280, half screen size and
        // 480x640, leaving out the screen-based entries when dimensions is null.
        if (CamcorderProfile.get(1) == null) {
            if (dimensions != null) {
                result.add(new Dimensions(dimensions.width, dimensions.height));
            }
            result.add(new Dimensions(720, 1280));
            if (dimensions != null) {
                result.add(new Dimensions(dimensions.width / 2, dimensions.height / 2));
            }
            result.add(new Dimensions(480, 640));
        } else {
            // Otherwise the frame size of each existing profile is appended, checking ids 5, 4, 1
            // and 0 in that order.
            if (CamcorderProfile.hasProfile(5)) {
                CamcorderProfile profile = CamcorderProfile.get(5);
                result.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
            }
            if (CamcorderProfile.hasProfile(4)) {
                CamcorderProfile profile = CamcorderProfile.get(4);
                result.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
            }
            if (CamcorderProfile.hasProfile(1)) {
                CamcorderProfile profile = CamcorderProfile.get(1);
                result.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
            }
            if (CamcorderProfile.hasProfile(0)) {
                CamcorderProfile profile = CamcorderProfile.get(0);
                result.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
            }
        }
        // Orientation is matched before clamping, so every entry, including fixed and profile
        // sizes, faces the same way as the screen and is rounded down to a multiple of 16; for a
        // half-screen 540x960 the result is 528x960.
        matchOrientation(dimensions, result);
        clampDimensions(result);
        return result;
    }

    @Override
    public CodecEntry getSession() {
        return null;
    }

    @Override
    public boolean isPreviewEnabled() {
        return false;
    }

    @Override
    public boolean isTestMode() {
        return true;
    }

    @Override
    public int getVideoWidth(boolean isManualTuningEnabled) {
        return 0;
    }

    @Override
    public int getVideoHeight(boolean isManualTuningEnabled) {
        return 0;
    }

    @Override
    public int getMaxWidth(boolean isManualTuningEnabled, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getMaxHeight(boolean isManualTuningEnabled, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getMinWidth(boolean isManualTuningEnabled, int defaultValue) {
        // Integer division rounds odd values down, so 1281 gives 640.
        return defaultValue / 2;
    }

    @Override
    public int getMinHeight(boolean isManualTuningEnabled, int defaultValue) {
        return defaultValue / 2;
    }

    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public final boolean isWifiOnly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    @Override
    public final JSONArray getEventQueue() {
        // Builds one object per encoder with its name and, for each supported type, the type
        // string and its colorFormats. An exception stops the scan, but encoders already added are
        // still logged and returned.
        JSONArray codecs = new JSONArray();
        try {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder()) {
                    JSONObject codec = new JSONObject();
                    codec.put("name", info.getName());
                    String[] types = info.getSupportedTypes();
                    JSONArray supportedTypes = new JSONArray();
                    for (String t : types) {
                        JSONObject currentType = new JSONObject();
                        currentType.put("type", t);
                        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(t);
                        JSONArray colorFormats = new JSONArray();
                        for (int f : capabilities.colorFormats) {
                            colorFormats.put(f);
                        }
                        currentType.put("colorFormats", colorFormats);
                        supportedTypes.put(currentType);
                    }
                    codec.put("types", supportedTypes);
                    codecs.put(codec);
                }
            }
        } catch (Exception ignored) {
            Norratia.Logger.error("Error creating codec info");
        }
        Norratia.Logger.verbose(codecs.toString());
        return codecs;
    }

    @Override
    public boolean isValidCredentials(String board, String device, String model) {
        return true;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }
}
