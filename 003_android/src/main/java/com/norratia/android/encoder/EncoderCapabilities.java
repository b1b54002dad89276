package com.norratia.android.encoder;


import java.util.List;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

public abstract class EncoderCapabilities {

    /**
     * True if this device supports Norratia on-device encoding.
     */
    public abstract boolean isSupported();

    /**
     * True if texture-based encoding is available.
     */
    public abstract boolean supportsTextureEncoding();

    /**
     * True if surface-input is supported by the encoder.
     * Recommendation: false for API < 18
     */
    public abstract boolean supportsSurfaceEncoding();

    /**
     * True if surface input must be used.
     */
    public abstract boolean isForceSurfaceInput();

    /**
     * Indicates if rotation is allowed in the encoding pipeline
     */
    public abstract boolean isRotationAllowed();

    /**
     * Indicates if scaling is allowed in the encoding pipeline
     */
    public abstract boolean isScalingAllowed();

    /**
     * True if direct buffers are to be used with the encoder.
     */
    public abstract boolean isUseDirectBuffer();

    /**
     * True if the size of the buffer needs to be aligned.
     */
    public abstract boolean isBufferAligned();

    /**
     * @return a list of sizes that this encoder can use
     */
    public abstract List<Dimensions> getSupportedSizes(Dimensions reference);

    /**
     * @return the codec name, or null if none was chosen
     */
    public abstract String getCodecName();

    /**
     * @return the codec info to use, or null
     */
    public abstract CodecEntry getCodecInfo();

    /**
     * @return why isSupported() failed, or null
     */
    public abstract String getUnsupportedReason();

    /**
     * @param firstPlane true for the layout whose stride is the short side
     * @return the padding after the luma plane
     */
    public abstract int getPlanePadding(boolean firstPlane);

    /**
     * @param firstPlane true for the layout whose stride is the short side
     * @return the padding of the chroma plane
     */
    public abstract int getChromaOffset(boolean firstPlane);

    /**
     * @param firstPlane true for the layout whose stride is the short side
     * @param width should be the horizontal size of the frame
     * @return the row stride
     */
    public abstract int getStride(boolean firstPlane, int width);

    /**
     * @return the slice height
     */
    public abstract int getSliceHeight(boolean firstPlane, int height);

    /**
     * @param firstPlane true for the layout whose stride is the short side
     * @param width should be the horizontal size of the frame.
     * @return the chroma stride
     */
    public abstract int getChromaStride(boolean firstPlane, int width);

    /**
     * @return the chroma slice height
     */
    public abstract int getChromaSliceHeight(boolean firstPlane, int height);

    /**
     * @return the key frame interval.
     */
    public abstract int getKeyFrameInterval();

    /**
     * The returned value will be a multiplier for the bitrate, depending on
     * the pixel dimensions of the video.
     */
    public abstract double getBitsPerPixel();

}
