/*
 * Supplies capture settings from a server-provided VideoInfo, overriding DeviceCapability: most
 * getters return a config field directly, and several fall back to the base class or to
 * defaultValue when that field is null, -1 or 0. isRecordingEnabled adds a one-time crash check
 * before the base SDK and whitelist check. When that check fails, it writes isProcessed back into
 * the shared config, so later calls stop at the first test.
 */
package com.norratia.android.capability;

import com.norratia.android.AnalyticsTracker;
import com.norratia.android.Norratia;
import com.norratia.android.renderer.EncodingOption;
import com.norratia.android.server.api.VideoInfo;
import com.norratia.android.server.model.data.TestConfigInfo;

import java.util.ArrayList;
import java.util.List;

import app.util.NorratiaUtils;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

final class ConfiguredCapability extends DeviceCapability {
    private VideoInfo config;
    /**
     * Cleared before the stored test config is read, so the crash check runs at most once per
     * instance even when it passes.
     */
    private volatile boolean checkPending = true;

    ConfiguredCapability(VideoInfo paramServerConfig) {
        this.config = paramServerConfig;
    }

    @Override
    public final boolean isRecordingEnabled() {
        // Once isProcessed is true, whether set below or elsewhere, recording stays off without
        // consulting the base class.
        if (config.isProcessed) {
            return false;
        }
        if ((config.isReady) && (checkPending)) {
            checkPending = false;
            TestConfigInfo status = NorratiaUtils.loadTestConfig();
            // A previous init or recording that never completed means this device crashed during it.
            if ((status.initStarted != status.initCompleted) || (status.recordingStarted != status.recordingCompleted)) {
                // Any mismatch in either pair leads here; if both pairs match, control falls
                // through to the base SDK and whitelist check.
                AnalyticsTracker.sendClose();
                // Setting the flag on the shared config makes every later call return false at the
                // first test.
                config.isProcessed = true;
                Norratia.Logger.warn("Device configuration failed. Disabling recording on this device.");
                return false;
            }
        }
        return super.isRecordingEnabled();
    }

    @Override
    public final CodecEntry getSession() {
        // All three fields must be present, with -1 meaning no width; otherwise the base class
        // yields null.
        if ((config.description != null) && (config.thumbnailUrl != null) && (config.width != -1)) {
            return new CodecEntry(config.description, config.thumbnailUrl, config.width, null);
        }
        return super.getSession();
    }

    @Override
    public final List<Dimensions> getDimensionsFor(Dimensions dimensions) {
        if (config.dimensions == null) {
            return super.getDimensionsFor(dimensions);
        }
        // The configured size replaces the base list entirely and, unlike the base, is not rounded
        // to a multiple of 16. The list holds config.dimensions itself, so a swap by
        // matchOrientation also changes the stored config object.
        List<Dimensions> result = new ArrayList();
        result.add(config.dimensions);
        matchOrientation(dimensions, result);
        return result;
    }

    @Override
    public final boolean isHdEnabled() {
        return config.hasAudio;
    }

    @Override
    public final boolean isPreviewEnabled() {
        return false;
    }

    @Override
    public final boolean isAudioEnabled() {
        return config.isPublic;
    }

    @Override
    public final boolean isDebugEnabled() {
        return config.isPrivate;
    }

    @Override
    public final int getVideoWidth(boolean isManualTuningEnabled) {
        // The flag picks which of two config fields is returned, with no fallback when that field
        // is zero.
        if (isManualTuningEnabled) {
            return config.height;
        }
        return config.frameRate;
    }

    @Override
    public final int getVideoHeight(boolean isManualTuningEnabled) {
        if (isManualTuningEnabled) {
            return config.bitRate;
        }
        return config.sampleRate;
    }

    @Override
    public final int getMaxWidth(boolean isManualTuningEnabled, int defaultValue) {
        if (isManualTuningEnabled) {
            // Zero in the chosen field means unset and yields defaultValue, the same as the base
            // class.
            if (config.channelCount == 0) {
                return defaultValue;
            }
            return config.channelCount;
        }
        if (config.offset == 0) {
            return defaultValue;
        }
        return config.offset;
    }

    @Override
    public final int getMaxHeight(boolean isManualTuningEnabled, int defaultValue) {
        if (isManualTuningEnabled) {
            if (config.startTime == 0) {
                return defaultValue;
            }
            return config.startTime;
        }
        if (config.rotation == 0) {
            return defaultValue;
        }
        return config.rotation;
    }

    @Override
    public final int getMinWidth(boolean isManualTuningEnabled, int defaultValue) {
        if (isManualTuningEnabled) {
            // An unset field yields half of defaultValue, as the base does; for defaultValue 1281
            // that is 640 by integer division.
            if (config.endTime == 0) {
                return defaultValue / 2;
            }
            return config.endTime;
        }
        if (config.orientation == 0) {
            return defaultValue / 2;
        }
        return config.orientation;
    }

    @Override
    public final int getMinHeight(boolean isManualTuningEnabled, int defaultValue) {
        if (isManualTuningEnabled) {
            if (config.duration == 0) {
                return defaultValue / 2;
            }
            return config.duration;
        }
        if (config.quality == 0) {
            return defaultValue / 2;
        }
        return config.quality;
    }

    @Override
    public final boolean isTestMode() {
        return config.isDeleted;
    }

    @Override
    public final String getBaseUrl() {
        return config.name;
    }

    @Override
    public final boolean isValidCredentials(String board, String device, String model) {
        // The triple is built in model, device, board order. A match against any mediaEntries
        // entry rejects the device, and an empty array accepts every device.
        EncodingOption dataCredential = new EncodingOption(model, device, board);
        for (int i = 0; i < config.mediaEntries.length; i++) {
            if (config.mediaEntries[i].equals(dataCredential)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isInitialized() {
        return config.isReady;
    }
}
