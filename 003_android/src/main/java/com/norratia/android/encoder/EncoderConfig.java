/*
 * Holds fixed encoder settings that ConfiguredCapabilities reads field by field. The nested
 * Builder collects the values and, in build, can derive a padded plane layout from the frame size
 * and alignmentFlags. Two layouts are computed: the first takes its stride from the short side of
 * the frame and the second from the long side. Layout values left at zero mean unset, and
 * ConfiguredCapabilities then falls back to the plain width and height.
 */
package com.norratia.android.encoder;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

/**
 * Fixed encoder settings, read by ConfiguredCapabilities.
 */
final class EncoderConfig {

    public static final class Builder {

        private Dimensions size = null;
        private String codecName = null;
        private String mimeType = null;
        private String name = null;
        /**
         * -1 marks the color format as unset; ConfiguredCapabilities ignores the configured codec
         * while it is -1.
         */
        private int colorFormat = -1;
        private String label = null;
        private boolean forceSurfaceInput = false;
        private boolean useDirectBuffer = false;
        private boolean rotationAllowed = true;
        private boolean scalingAllowed = true;
        private boolean bufferAligned = true;
        /**
         * Bit 1 aligns the row count to 16, bit 2 rounds the buffer size up to 2048, and bit 4
         * aligns the stride to 16; with 0, build computes no layout.
         */
        private int alignmentFlags = 0;
        private int firstPlanePadding = 0;
        private int secondPlanePadding = 0;
        private int firstChromaOffset = 0;
        private int secondChromaOffset = 0;
        private int yStride = 0;
        private int ySliceHeight = 0;
        private int chromaStride = 0;
        private int chromaSliceHeight = 0;
        private int paddedHeight = 0;
        private int paddedSliceHeight = 0;
        private int paddedChromaStride = 0;
        private int paddedChromaHeight = 0;
        /**
         * The defaults for key frame interval and bits per pixel equal the values
         * DefaultCapabilities returns.
         */
        private int keyFrameInterval = 2;
        private double bitsPerPixel = 0.02666666667;

        public Builder() {
        }

        public final Builder setSize(Dimensions s) {
            // The Dimensions object is stored as given, and the built config shares it.
            size = s;
            return this;
        }

        public final Builder setCodecName(String cn) {
            codecName = cn;
            return this;
        }

        public final Builder setMimeType(String mt) {
            mimeType = mt;
            return this;
        }

        public final Builder setName(String n) {
            name = n;
            return this;
        }

        public final Builder setColorFormat(int format) {
            colorFormat = format;
            return this;
        }

        public final Builder setLabel(String l) {
            label = l;
            return this;
        }

        public final Builder setForceSurfaceInput(boolean bool) {
            forceSurfaceInput = true;
            return this;
        }

        public final Builder setUseDirectBuffer(boolean bool) {
            useDirectBuffer = true;
            return this;
        }

        public final Builder disableRotation(boolean bool) {
            rotationAllowed = false;
            return this;
        }

        public final Builder disableScaling(boolean bool) {
            scalingAllowed = false;
            return this;
        }

        public final Builder disableBufferAlignment(boolean bool) {
            bufferAligned = false;
            return this;
        }

        public final Builder setAlignmentFlags(int flags) {
            alignmentFlags = flags;
            return this;
        }

        public final Builder setBitrateModeCbr(int thing) {
            keyFrameInterval = 3;
            return this;
        }

        public final Builder clearBitsPerPixel(double bpp) {
            bitsPerPixel = 0.0D;
            return this;
        }

        /**
         * Copies every setting into a new EncoderConfig; the layout fields stay zero unless
         * alignmentFlags is positive and a size is set.
         */
        public final EncoderConfig build() {
            if (alignmentFlags > 0) {
                if (size == null) {
                    Norratia.Logger.warn("You must include dimensions when using a codec padding rule! Ignoring padding rule.");
                }
                else {
                    // Odd sizes only log a warning, and the layout is still computed with them.
                    if ((size.height % 2) + (size.width % 2) > 0) {
                        Norratia.Logger.warn("Video dimensions should be even! Current dimensions: " +
                                size.width + "x" + size.height);
                    }
                    // Using the short and long side makes the layout the same for a portrait or a
                    // landscape size.
                    int shortSize = size.height < size.width ? size.height : size.width;
                    int longSize = size.height > size.width ? size.height : size.width;
                    // First layout: stride from the short side, rows from the long side.
                    // Flag 4 aligns the stride, flag 1 the rows, flag 2 the buffer size.
                    if ((alignmentFlags & 4) > 0)
                        yStride = (shortSize + 15) & ~0xf;
                    else
                        yStride = shortSize;
                    // The slice height is taken from the stride; for 1080x1920 with flags 7, the
                    // stride is 1088, so both values are 1088 and the chroma stride and height are
                    // 544.
                    ySliceHeight = yStride;
                    chromaStride = yStride / 2;
                    chromaSliceHeight = yStride / 2;
                    int alignedLongSize;
                    // For the long side, 1920 is already a multiple of 16 and stays 1920, while
                    // 1080 would become 1088.
                    if ((alignmentFlags & 1) > 0)
                        alignedLongSize = (longSize + 15) & ~0xf;
                    else
                        alignedLongSize = longSize;
                    // total = stride * rows
                    int totalSize = yStride * alignedLongSize;
                    // For example, 540x960 with flags 3 gives 518,400, which rounds up to 520,192,
                    // the next multiple of 2048.
                    if ((alignmentFlags & 2) > 0)
                        totalSize = (totalSize + 2047) & ~0x7ff;
                    // The padding is the extra buffer beyond the tightly packed plane: 2,088,960 −
                    // 2,073,600 = 15,360 for 1080x1920 with flags 7, and 1,792 for 540x960 with
                    // flags 3.
                    firstPlanePadding = totalSize - (shortSize * longSize);
                    // The expression is evaluated left to right with integer division; for
                    // 1080x1920 with flags 7 it gives 544*1920/2 − 540*1920/2 = 522,240 − 518,400
                    // = 3,840.
                    firstChromaOffset = chromaStride * alignedLongSize / 2 - shortSize / 2 * longSize / 2;
                    // Second layout: the same with the sides swapped.
                    if ((alignmentFlags & 4) > 0)
                        paddedHeight = (longSize + 15) & ~0xf;
                    else
                        paddedHeight = longSize;
                    // For 1080x1920 with flags 7, this layout has a stride and slice height of
                    // 1920 and a chroma stride and height of 960.
                    paddedSliceHeight = paddedHeight;
                    paddedChromaStride = paddedHeight / 2;
                    paddedChromaHeight = paddedHeight / 2;
                    int alignedShortSize;
                    if ((alignmentFlags & 1) > 0)
                        alignedShortSize = (shortSize + 15) & ~0xf;
                    else
                        alignedShortSize = shortSize;
                    // The rows now come from the short side, aligned when bit 1 is set; for
                    // 1080x1920 the product is 1920*1088, which gives the same total and padding
                    // of 15,360.
                    totalSize = paddedHeight * alignedShortSize;
                    if ((alignmentFlags & 2) > 0)
                        totalSize = (totalSize + 2047) & ~0x7ff;
                    secondPlanePadding = totalSize - (shortSize * longSize);
                    // For 1080x1920 with flags 7, this gives 960*1088/2 − 960*1080/2 = 3,840, the
                    // same as the first layout.
                    secondChromaOffset = paddedChromaStride * alignedShortSize / 2 - longSize / 2 * shortSize / 2;
                }
            }

            EncoderConfig result = new EncoderConfig();
            result.size = size;
            result.codecName = codecName;
            result.mimeType = mimeType;
            result.name = name;
            result.colorFormat = colorFormat;
            result.forceSurfaceInput = forceSurfaceInput;
            result.useDirectBuffer = useDirectBuffer;
            result.firstPlanePadding = firstPlanePadding;
            result.secondPlanePadding = secondPlanePadding;
            result.firstChromaOffset = firstChromaOffset;
            result.secondChromaOffset = secondChromaOffset;
            result.yStride = yStride;
            result.ySliceHeight = ySliceHeight;
            result.chromaStride = chromaStride;
            result.chromaSliceHeight = chromaSliceHeight;
            result.paddedHeight = paddedHeight;
            result.paddedSliceHeight = paddedSliceHeight;
            result.paddedChromaStride = paddedChromaStride;
            result.paddedChromaHeight = paddedChromaHeight;
            result.rotationAllowed = rotationAllowed;
            result.scalingAllowed = scalingAllowed;
            result.bufferAligned = bufferAligned;
            result.keyFrameInterval = keyFrameInterval;
            result.bitsPerPixel = bitsPerPixel;
            return result;
        }

    }

    /**
     * When set, this is the only size ConfiguredCapabilities reports, turned to the reference's
     * orientation.
     */
    Dimensions size;

    /**
     * Name of the chosen codec.
     */
    String codecName;

    /**
     * Mime type of the codec.
     */
    String mimeType;

    /**
     * Name used with the mime type to build the codec info.
     */
    String name;

    /**
     * Color format for the encoder input.
     */
    int colorFormat;

    /**
     * True if surface input is desired.
     */
    boolean forceSurfaceInput;

    /**
     * True if direct buffer is to be used.
     */
    boolean useDirectBuffer;
    /**
     * Extra plane size beyond width times height, and chroma offsets, for the first and second
     * layout; they stay zero unless build derived a layout.
     */
    int firstPlanePadding;
    int secondPlanePadding;
    int firstChromaOffset;
    int secondChromaOffset;
    /**
     * First-layout stride and slice values, with zero meaning the frame width or height, or half
     * of it for chroma.
     */
    int yStride;
    int ySliceHeight;
    int chromaStride;
    int chromaSliceHeight;
    /**
     * Second-layout values, based on the padded long side; zero likewise means unset.
     */
    int paddedHeight;
    int paddedSliceHeight;
    int paddedChromaStride;
    int paddedChromaHeight;
    boolean rotationAllowed;
    boolean scalingAllowed;
    boolean bufferAligned;
    /**
     * Returned directly by ConfiguredCapabilities; the Builder default is 2.
     */
    int keyFrameInterval;
    double bitsPerPixel;

    EncoderConfig() {
    }

}
