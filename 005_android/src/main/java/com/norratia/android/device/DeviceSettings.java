package com.norratia.android.device;

import android.os.Build;

import com.norratia.android.core.CodecEntry;
import com.norratia.android.server.model.DeviceInfoBuilder;
import com.norratia.android.server.model.Dimensions;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-device encoder settings of the recorder. Until a device configuration from the server is
 * applied the defaults hold: the encoder is found by scanning the device's codecs, the codec
 * buffers have no stride padding or offsets, frames go through the codec input surface and a
 * frame is taken every 1/30 s.
 */
public final class DeviceSettings {
    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static DeviceSettings instance;

    // Server configuration for this device, or null while the defaults apply.
    private DeviceInfo config;

    private DeviceSettings() {
    }

    public static synchronized DeviceSettings getInstance() {
        if (instance == null) {
            instance = new DeviceSettings();
        }
        return instance;
    }

    /**
     * Applies the device configuration cached by an earlier launch, if there is one.
     */
    public static void load() {
        // Without a cached config, whatever is already applied is kept; nothing is cleared.
        DeviceInfoBuilder cached = DeviceConfigCache.readCachedConfig();
        if (cached != null) {
            applyConfig(cached.build());
        }
    }

    public static void applyConfig(DeviceInfo deviceInfo) {
        // Replaces the whole config. Passing null restores the defaults.
        getInstance().config = deviceInfo;
    }

    /** EGL 1.4 (android.opengl.EGL14) is there from API 17. */
    public boolean supportsEgl14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** The native audio library and game-engine audio are loaded from API 16, as recording is. */
    public boolean isAudioLoadingEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** The watch view may be shown without a recording from API 14. */
    public boolean isForceShowViewEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** Whether the audio encoder is created by its codec name rather than by type. */
    public boolean isCodecSelectionEnabled() {
        // True when no config is applied; false only when a config turns createAudioByName off.
        return config == null || config.createAudioByName;
    }

    /** The audio encoder named by the device configuration, or null. */
    public String getAudioCodecName() {
        return config == null ? null : config.audioEncoderName;
    }

    /** Whether the video encoder is created by its codec name rather than by type. */
    public boolean isNamedCodecEnabled() {
        // Unlike audio, this defaults to false without a config.
        return config != null && config.createVideoByName;
    }

    /** Stride quirk passed to the native stride measurement of an EGL image texture. */
    public boolean getStrideOption() {
        // Reads the same field as getPlatformName, and is true without a config.
        return config == null || config.useHW2D;
    }

    /** Option passed to the native EGL image texture creation. */
    public boolean getEglImageOption() {
        return false;
    }

    /** Whether the U and V planes are swapped in the codec buffer. */
    public boolean getDeviceModel() {
        return config != null && config.swapUV;
    }

    /** Whether the hardware 2D path is used for the colour conversion. */
    public boolean getPlatformName() {
        return config == null || config.useHW2D;
    }

    /** Offset of the chroma plane after the luma plane, for a portrait (rotate) or landscape frame. */
    public int getOffsetX(boolean rotate) {
        if (config == null) {
            return 0;
        }
        // rotate true selects the portrait value.
        return rotate ? config.chromaOffsetPortrait : config.chromaOffsetLandscape;
    }

    /** Offset between the two planar chroma planes. */
    public int getOffsetY(boolean rotate) {
        if (config == null) {
            return 0;
        }
        return rotate ? config.planarOffsetPortrait : config.planarOffsetLandscape;
    }

    /** Row stride of the luma plane; width when nothing is configured. */
    public int getScaledWidth(boolean rotate, int width) {
        int stride = config == null ? 0 : (rotate ? config.strideYPortrait : config.strideYLandscape);
        // A stride of 0 or less means unset. For example, width 720 with a configured stride of
        // 768 gives 768; with no config it gives 720.
        return stride > 0 ? stride : width;
    }

    /** Row stride of the interleaved chroma plane; width when nothing is configured. */
    public int getScaledHeight(boolean rotate, int width) {
        int stride = config == null ? 0 : (rotate ? config.strideUVPortrait : config.strideUVLandscape);
        return stride > 0 ? stride : width;
    }

    /** Row stride of the U plane; half the width when nothing is configured. */
    public int getStrideX(boolean rotate, int width) {
        int stride = config == null ? 0 : (rotate ? config.strideUPortrait : config.strideULandscape);
        // With no configured stride, width 720 gives 360, and an odd width rounds down.
        return stride > 0 ? stride : width / 2;
    }

    /** Row stride of the V plane; half the width when nothing is configured. */
    public int getStrideY(boolean rotate, int width) {
        int stride = config == null ? 0 : (rotate ? config.strideVPortrait : config.strideVLandscape);
        return stride > 0 ? stride : width / 2;
    }

    /**
     * Encoder sizes to try for a frame of the given size, best first, each turned to the frame's
     * orientation and rounded down to a multiple of 16. A configured size is the only one tried.
     */
    public List<Dimensions> getSupportedSizes(Dimensions target) {
        // Fresh objects are used, so the rotation and rounding below never change target or
        // config.dimensions.
        List<Dimensions> sizes = new ArrayList<Dimensions>();
        if (config != null && config.dimensions != null) {
            sizes.add(new Dimensions(config.dimensions.width, config.dimensions.height));
        } else {
            sizes.add(new Dimensions(target.width, target.height));
            sizes.add(new Dimensions(1280, 720));
            // Half the frame, so 1080x1920 gives 540x960.
            sizes.add(new Dimensions(target.width / 2, target.height / 2));
            sizes.add(new Dimensions(640, 480));
        }
        // A square frame counts as landscape.
        boolean portrait = target.height > target.width;
        for (Dimensions size : sizes) {
            // Turns a candidate to the target's orientation: for a portrait target, 1280x720
            // becomes 720x1280.
            if ((size.height > size.width) != portrait) {
                int width = size.width;
                size.width = size.height;
                size.height = width;
            }
            // Clearing the low four bits rounds down to a multiple of 16: 540 becomes 528 and 1080
            // becomes 1072. A side under 16 becomes 0, and duplicate sizes are not removed.
            size.width &= ~15;
            size.height &= ~15;
        }
        return sizes;
    }

    /** The encoder named by the device configuration, or null to scan the device's encoders. */
    public CodecEntry getDefaultCodec() {
        if (config == null || config.encoderName == null) {
            return null;
        }
        // video/avc is H.264, used when the config names no MIME type.
        String mimeType = config.mimeFormat != null ? config.mimeFormat : "video/avc";
        return new CodecEntry(config.encoderName, mimeType, config.colorFormat, null);
    }

    /** Whether frames are captured into offscreen buffers and fed through the codec input surface. */
    public boolean useMultiBuffer() {
        // Depends only on the API level (18 and up), never on the config.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Number of offscreen capture buffers. */
    public int getBufferCount() {
        return 1;
    }

    /** Seconds between two captured frames. */
    public double getFrameInterval() {
        return 1.0 / 30.0;
    }
}
