/*
 * Holds per-device video encoder settings: encoder name, MIME format, color format, plane strides,
 * plane offsets, padding, and flags for audio and HW2D. The nested Builder collects these values
 * through chained setters. Its build() normally passes the values through as they were set. When a
 * nonzero padding rule is set together with dimensions, build() recomputes every stride, padding
 * and offset from the dimensions. The constructor copies each value once into package-private
 * fields that callers read directly.
 */
package com.norratia.android;

final class DeviceInfo {
    VideoDimensions dimensions;
    String encoderName;
    String mimeFormat;
    int colorFormat;
    int lumaPadding;
    int chromaPadding;
    int planarOffsetU;
    int planarOffsetV;
    /**
     * These four strides describe the frame with its short side across; the Raw fields below
     * describe it with the long side across, whenever build() applies a padding rule.
     */
    int yStride;
    int uvStride;
    int uStride;
    int vStride;
    int yStrideRaw;
    int uvStrideRaw;
    int uStrideRaw;
    int vStrideRaw;
    boolean configureAudio;
    boolean useHW2D;

    DeviceInfo(VideoDimensions dimensions, String encoderName,
               String mimeFormat, int colorFormat,
               int lumaPadding, int chromaPadding,
               int planarOffsetU, int planarOffsetV,
               int yStride, int uvStride, int uStride, int vStride,
               int yStrideRaw, int uvStrideRaw, int uStrideRaw, int vStrideRaw,
               boolean configureAudio, boolean useHW2D) {
        this.dimensions = dimensions;
        this.encoderName = encoderName;
        this.mimeFormat = mimeFormat;
        this.colorFormat = colorFormat;
        this.lumaPadding = lumaPadding;
        this.chromaPadding = chromaPadding;
        this.planarOffsetU = planarOffsetU;
        this.planarOffsetV = planarOffsetV;

        // strides
        this.yStride = yStride;
        this.uvStride = uvStride;
        this.uStride = uStride;
        this.vStride = vStride;
        this.yStrideRaw = yStrideRaw;
        this.uvStrideRaw = uvStrideRaw;
        this.uStrideRaw = uStrideRaw;
        this.vStrideRaw = vStrideRaw;

        this.configureAudio = configureAudio;
        this.useHW2D = useHW2D;
    }

    public static class Builder {
        /**
         * Unset builder values stay null, -1, false, zero or true and reach the constructor
         * unchanged, except the layout numbers a padding rule replaces.
         */
        private VideoDimensions dimensions = null;
        private String encoderName = null;
        private String mimeFormat = null;
        private int colorFormat = -1;
        private boolean lockBuffer = false;
        private boolean configureAudio = true;
        private boolean useHW2D = true;

        /**
         * Bit flags read in build(): 1 pads the Y plane height to 16 rows, 2 rounds the Y plane
         * size up to a multiple of 2048, 4 pads row strides to 16; zero keeps the hand-set strides
         * and offsets.
         */
        private int codecPaddingRule = 0;
        private int lumaPadding = 0;
        private int chromaPadding = 0;
        private int planarOffsetU = 0;
        private int planarOffsetV = 0;
        private int yStride = 0;
        private int uvStride = 0;
        private int uStride = 0;
        private int vStride = 0;
        private int yStrideRaw = 0;
        private int uvStrideRaw = 0;
        private int uStrideRaw = 0;
        private int vStrideRaw = 0;

        public Builder setEncoderDimensions(VideoDimensions dimensions) {
            this.dimensions = dimensions;
            return this;
        }

        public Builder setEncoderName(String encoderName) {
            this.encoderName = encoderName;
            return this;
        }

        public Builder setMimeFormat(String mimeFormat) {
            this.mimeFormat = mimeFormat;
            return this;
        }

        public Builder setColorFormat(int colorFormat) {
            this.colorFormat = colorFormat;
            return this;
        }

        public Builder setLockBuffer(boolean lockBuffer) {
            this.lockBuffer = lockBuffer;
            return this;
        }

        public Builder setConfigureAudio(boolean configureAudio) {
            this.configureAudio = configureAudio;
            return this;
        }

        public Builder setUseHW2D(boolean useHW2D) {
            this.useHW2D = useHW2D;
            return this;
        }



        public Builder setCodecPaddingRule(int codecPaddingRule) {
            this.codecPaddingRule = codecPaddingRule;
            return this;
        }

        /**
         * Stores the luma and chroma padding values; a padding rule in build() overwrites both.
         */
        public Builder setChromaOffset(int lumaPadding, int chromaPadding) {
            this.lumaPadding = lumaPadding;
            this.chromaPadding = chromaPadding;
            return this;
        }

        /**
         * Like the stride setters below, these values are overwritten when build() applies a
         * padding rule.
         */
        public Builder setPlanarOffset(int planarOffsetU, int planarOffsetV) {
            this.planarOffsetU = planarOffsetU;
            this.planarOffsetV = planarOffsetV;
            return this;
        }

        /**
         * Each stride setter takes a stride and its Raw counterpart together.
         */
        public Builder setStrideY(int yStride, int yStrideRaw) {
            this.yStride = yStride;
            this.yStrideRaw = yStrideRaw;
            return this;
        }

        public Builder setStrideUV(int uvStride, int uvStrideRaw) {
            this.uvStride = uvStride;
            this.uvStrideRaw = uvStrideRaw;
            return this;
        }

        public Builder setStrideU(int uStride, int uStrideRaw) {
            this.uStride = uStride;
            this.uStrideRaw = uStrideRaw;
            return this;
        }

        public Builder setStrideV(int vStride, int vStrideRaw) {
            this.vStride = vStride;
            this.vStrideRaw = vStrideRaw;
            return this;
        }

        /**
         * Without a padding rule this only forwards the fields; with one it derives the layout
         * twice, once per orientation, using the same three alignment bits.
         */
        public DeviceInfo build() {
            // apply codec padding rule
            if (codecPaddingRule > 0) {
                // Cannot apply a codec padding rule without the video dimensions
                if (dimensions == null) {
                    // In this case every hand-set stride, padding and offset is kept as is.
                    Norratia.Log.w("You must include dimensions when using a codec padding rule! Ignoring padding rule.");
                } else {
                    // Odd sides only log a warning; the computation still runs, and the later
                    // halving floors, so an unaligned short side of 721 gives a U stride of 360.
                    if ((dimensions.height % 2) + (dimensions.width % 2) > 0) {
                        Norratia.Log.w("Video dimensions should be even! Current dimensions: " + dimensions.width + "x" + dimensions.height);
                    }

                    // Choose the smaller dimension as width and larger as height
                    int shortSide = dimensions.height < dimensions.width ? dimensions.height : dimensions.width;
                    int longSide = dimensions.height > dimensions.width ? dimensions.height : dimensions.width;

                    // Example with 1920x1080 and rule 7: shortSide is 1080, w rounds up to 1088,
                    // and longSide stays 1920.
                    int w = shortSide;
                    // Align width to 16 pixels
                    if ((codecPaddingRule & 4) > 0) w = (shortSide + 15) & ~15;
                    // The chroma strides are half the luma stride, 544 in the 1088 example.
                    yStride = w;
                    uvStride = w;
                    uStride = w / 2;
                    vStride = w / 2;

                    // Continuing the example: yHeight stays 1920, ySize is 1088×1920 = 2,088,960,
                    // already a multiple of 2048, lumaPadding is 2,088,960 − 2,073,600 = 15,360,
                    // and planarOffsetU is 544×960 − 540×1920/2 = 522,240 − 518,400 = 3,840.
                    int yHeight = longSide;
                    // Align Y height to 16 pixels
                    if ((codecPaddingRule & 1) > 0) yHeight = (longSide + 15) & ~15;
                    // Calculate y buffer size
                    int ySize = yStride * yHeight;
                    // Align Y buffer size to 2K
                    if ((codecPaddingRule & 2) > 0) ySize = (ySize + 2048 - 1) & ~(2048 - 1);
                    // Calculate chroma offset
                    lumaPadding = ySize - (shortSide * longSide);
                    // Calculate u offset
                    planarOffsetU = (uStride * yHeight / 2) - ((shortSide / 2 * longSide) / 2);

                    // The same steps repeat with the sides swapped, filling the Raw strides,
                    // chromaPadding and planarOffsetV. For 1920x1080 the raw Y stride is 1920 and
                    // rawHeight is 1088, so chromaPadding is again 15,360 and planarOffsetV is
                    // 3,840.
                    int rawWidth = longSide;
                    // Align width to 16 pixels
                    if ((codecPaddingRule & 4) > 0) rawWidth = (longSide + 15) & ~15;
                    yStrideRaw = rawWidth;
                    uvStrideRaw = rawWidth;
                    uStrideRaw = rawWidth / 2;
                    vStrideRaw = rawWidth / 2;

                    int rawHeight = shortSide;
                    // Align Y height to 16 pixels
                    if ((codecPaddingRule & 1) > 0) rawHeight = (shortSide + 15) & ~15;
                    // Calculate y buffer size
                    int rawYSize = yStrideRaw * rawHeight;
                    // Align Y buffer size to 2K
                    if ((codecPaddingRule & 2) > 0) rawYSize = (rawYSize + 2048 - 1) & ~(2048 - 1);
                    // Calculate chroma offset
                    chromaPadding = rawYSize - (longSide * shortSide);
                    // Calculate u offset
                    planarOffsetV = (uStrideRaw * rawHeight / 2) - ((longSide / 2 * shortSide) / 2);
                }
            }

            // Dimensions, names, format and flags are never altered by build(); only layout
            // numbers can differ from what the setters stored.
            return new DeviceInfo(dimensions, encoderName, mimeFormat, colorFormat, lumaPadding, chromaPadding, planarOffsetU, planarOffsetV,
                                  yStride, uvStride, uStride, vStride, yStrideRaw, uvStrideRaw, uStrideRaw, vStrideRaw,
                                  configureAudio, useHW2D);
        }
    }
}
