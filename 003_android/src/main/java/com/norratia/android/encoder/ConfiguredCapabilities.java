/*
 * Answers the encoder capability questions from one EncoderConfig and inherits isSupported and the
 * API-level checks from DefaultCapabilities. Codec info and the size list come from the config
 * only when the config sets them, and otherwise from the superclass. The plane layout getters
 * treat a zero in the config as unset and fall back to the same unpadded values
 * DefaultCapabilities returns. The boolean flags, key frame interval, bits per pixel and codec
 * name are returned as stored.
 */
package com.norratia.android.encoder;

import android.media.MediaCodecInfo;


import java.util.ArrayList;
import java.util.List;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

/**
 * Capabilities fixed by an EncoderConfig; unset values fall back to the defaults.
 */
final class ConfiguredCapabilities extends DefaultCapabilities {

    private EncoderConfig config;

    ConfiguredCapabilities(EncoderConfig config) {
        this.config = config;
    }

    @Override
    public final CodecEntry getCodecInfo() {
        // All three fields must be set for the config to be used; -1 is the Builder's default
        // color format, and with any field missing the superclass returns null.
        if (config.mimeType != null && config.name != null &&
                config.colorFormat != -1) {
            // On API 18 and newer, surface encoding is supported, so the configured color format
            // is replaced with the surface format.
            if (this.supportsSurfaceEncoding()) {
                return new CodecEntry(config.name, config.mimeType,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, null);
            }
            return new CodecEntry(config.name, config.mimeType, config.colorFormat, null);
        }
        return super.getCodecInfo();
    }

    @Override
    public final List<Dimensions> getSupportedSizes(Dimensions bypass) {
        // Without a fixed size, the device-dependent list from DefaultCapabilities is used.
        if (config.size == null) {
            return super.getSupportedSizes(bypass);
        }
        List<Dimensions> returning = new ArrayList<Dimensions>();
        returning.add(config.size);
        // The list holds config.size itself, so the swap made by matchOrientation changes
        // config.size in place; unlike the default path, these sizes are not rounded to multiples
        // of 16.
        DefaultCapabilities.matchOrientation(bypass, returning);
        return returning;
    }

    @Override
    public final boolean isForceSurfaceInput() {
        return config.forceSurfaceInput;
    }

    @Override
    public final boolean isUseDirectBuffer() {
        return config.useDirectBuffer;
    }

    @Override
    public final boolean isRotationAllowed() {
        return config.rotationAllowed;
    }

    @Override
    public final boolean isScalingAllowed() {
        return config.scalingAllowed;
    }

    @Override
    public final int getPlanePadding(boolean firstPlane) {
        if (firstPlane)
            return config.firstPlanePadding;
        else
            return config.secondPlanePadding;
    }

    @Override
    public final int getChromaOffset(boolean firstPlane) {
        if (firstPlane)
            return config.firstChromaOffset;
        else
            return config.secondChromaOffset;
    }

    @Override
    public final int getStride(boolean firstPlane, int width) {
        if (firstPlane) {
            // For example, with a configured yStride of 1088 this returns 1088 for any width, and
            // with 0 it returns the width it was given.
            if (config.yStride == 0)
                return width;
            return config.yStride;
        }
        if (config.paddedHeight == 0)
            return width;
        // The second layout takes its row stride from paddedHeight, the padded long side that
        // EncoderConfig.build computes.
        return config.paddedHeight;
    }

    @Override
    public final int getSliceHeight(boolean firstPlane, int height) {
        if (firstPlane) {
            if (config.ySliceHeight == 0)
                return height;
            return config.ySliceHeight;
        }
        if (config.paddedSliceHeight == 0)
            return height;
        return config.paddedSliceHeight;
    }

    @Override
    public final int getChromaStride(boolean firstPlane, int width) {
        if (firstPlane) {
            // When unset, the chroma values fall back to half the given width or height, matching
            // DefaultCapabilities.
            if (config.chromaStride == 0)
                return width / 2;
            return config.chromaStride;
        }
        if (config.paddedChromaStride == 0)
            return width / 2;
        return config.paddedChromaStride;
    }

    @Override
    public final int getChromaSliceHeight(boolean firstPlane, int height) {
        if (firstPlane) {
            if (config.chromaSliceHeight == 0)
                return height / 2;
            return config.chromaSliceHeight;
        }
        if (config.paddedChromaHeight == 0)
            return height / 2;
        return config.paddedChromaHeight;
    }

    @Override
    public final boolean isBufferAligned() {
        return config.bufferAligned;
    }

    @Override
    public final int getKeyFrameInterval() {
        return config.keyFrameInterval;
    }

    @Override
    public final double getBitsPerPixel() {
        return config.bitsPerPixel;
    }

    @Override
    public final String getCodecName() {
        return config.codecName;
    }
}
