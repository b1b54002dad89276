/*
 * Declares what a device-specific profile must report: audio and video encoding limits, each
 * chosen per call by whether the content is a local movie. It also covers encoder and device
 * identity, supported sizes, and flags for hardware such as cameras, microphone, hardware encoder
 * and OpenGL ES 3.
 */
package com.norratia.android.device;

import com.norratia.android.core.CodecCandidate;
import com.norratia.android.server.model.Dimensions;

import java.util.List;

public abstract class DeviceProfile {
    public abstract boolean isSupported();

    public abstract int getAudioBitrate(boolean localMovie, int videoHeight);

    public abstract int getAudioSampleRate(boolean localMovie, int videoHeight);

    public abstract boolean hasNativeAudio();

    /**
     * Each dimension getter takes the other dimension as input, so an implementation can derive
     * height from width and width from height.
     */
    public abstract int getVideoHeight(boolean localMovie, int videoWidth);

    public abstract int getVideoWidth(boolean localMovie, int videoHeight);

    public abstract int getFrameRateLimit(boolean localMovie);

    public abstract int getBitrateLimit(boolean localMovie);

    public abstract String getEncoderName();

    public abstract CodecCandidate getDeviceInfo();

    public abstract String getDeviceName();

    public abstract List<Dimensions> getSupportedSizes(Dimensions d);

    public abstract boolean isLowMemoryDevice();

    public abstract boolean hasHardwareEncoder();

    public abstract boolean hasFrontCamera();

    public abstract boolean hasCamera();

    public abstract boolean hasMicrophone();

    public abstract boolean supportsHighFrameRate();

    public abstract boolean supportsOpenGlEs3();
}
