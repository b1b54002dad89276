/*
 * Declares, with no implementation, what an encoder configuration must answer: the MIME type and
 * codec entry to produce, which sizes fit a requested size, a set of yes/no capabilities, and the
 * stride, padding and bitrate limits an encoder needs.
 */
package com.norratia.android.devicewhitelist;


import java.util.List;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

public abstract class EncoderConfig {
	
	public abstract String getMimeType();
	
	public abstract CodecEntry getOutputFormat();
	
	public abstract List<Dimensions> getCompatibleSizes(Dimensions targetSize);

	public abstract boolean isLowLatency();

	public abstract boolean supportsAudio();

	public abstract boolean supportsVideo();
	
	public abstract boolean supportsStereo();
	
	public abstract boolean supportsPortrait();

	public abstract boolean isHighQuality();

	public abstract boolean requiresKeyFrames();

	public abstract boolean usesHardwareEncoder();
	
	/**
	 * Each stride and padding method takes one dimension plus a portrait-rotation flag, leaving
	 * each subclass to decide whether rotation changes the value.
	 */
	public abstract int getStrideX(boolean rotateSizeForPortrait, int width);

	public abstract int getStrideY(boolean rotateSizeForPortrait, int height);

	public abstract int getPaddedWidth(boolean rotateSizeForPortrait, int width);

	public abstract int getPaddedHeight(boolean rotateSizeForPortrait,
			int height);

	public abstract int getMinBitrate(boolean y);

	public abstract int getMaxBitrate(boolean y);
}
