package com.norratia.android.device;

import com.norratia.android.server.model.Dimensions;

/**
 * The encoder settings and image-buffer layout the device-config server sends for this device,
 * as built by DeviceInfoBuilder.build(). Portrait and landscape values are kept apart because
 * the codec buffer layout depends on which edge is the row.
 */
public class DeviceInfo {
    public Dimensions dimensions;
    public String audioEncoderName;
    public String encoderName;
    public String mimeFormat;
    public int colorFormat;
    /**
     * Read through DeviceSettings.getDeviceModel.
     */
    public boolean swapUV;
    public boolean createAudioByName;
    public boolean createVideoByName;
    public boolean useHW2D;
    /**
     * Each portrait and landscape pair is chosen with rotate true for portrait. A configured
     * stride of 0 or less falls back to a width-based default.
     */
    public int chromaOffsetPortrait;
    public int chromaOffsetLandscape;
    public int planarOffsetPortrait;
    public int planarOffsetLandscape;
    public int strideYPortrait;
    public int strideUVPortrait;
    public int strideUPortrait;
    public int strideVPortrait;
    public int strideYLandscape;
    public int strideUVLandscape;
    public int strideULandscape;
    public int strideVLandscape;

    public DeviceInfo() {
    }
}
