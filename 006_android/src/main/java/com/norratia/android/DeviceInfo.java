/*
 * Holds an encoder's settings (dimensions, codec name, MIME type, color format, flags) and the
 * stride and plane-offset values that lay out the Y, U and V planes in a codec buffer. Builder
 * collects values through chained setters, and build() copies them into a new DeviceInfo. When the
 * padding rule is positive and dimensions are present, build() first computes every stride and
 * offset from the dimensions, replacing any values set by hand. By default audio, video and
 * hardware 2D are on, buffer locking is off and the color format is -1.
 */
package com.norratia.android;

import com.norratia.android.server.model.Dimensions;

final class DeviceInfo {
	/**
	 * With a padding rule, the stride* set uses the shorter side as row width and the padded* set
	 * uses the longer side; otherwise both hold whatever the setStride* calls supplied, with
	 * padded as the second argument.
	 */
	int paddedStrideY, paddedStrideUV, paddedStrideU, paddedStrideV;
	int strideY, strideUV, strideU, strideV;
	/**
	 * Byte and sample differences between a padded plane layout and a tightly packed one; they
	 * stay 0 unless set by hand or computed from a padding rule.
	 */
	int chromaOffsetU, chromaOffsetV;
	int planarOffsetU, planarOffsetV;
    Dimensions encoderDimensions;
    String encoderName;
    String mimeFormat;
    int colorFormat;
    boolean lockBuffer;
    boolean configureAudio;
    boolean configureVideo;
    boolean useHW2D;


    /**
     * Every setter returns this for chaining, and nothing is checked until build().
     */
    public static class Builder {
        private Dimensions encoderDimensions;
        private String encoderName;
        private String mimeFormat;
        private int colorFormat = -1;
        private boolean lockBuffer = false;
        private boolean configureAudio = true;
        private boolean configureVideo = true;
        private boolean useHW2D = true;

        // Codec buffer padding
        private int codecPaddingRule = 0;

        private int chromaOffsetU = 0;
        private int chromaOffsetV = 0;
        private int planarOffsetU = 0;
        private int planarOffsetV = 0;

        private int strideY = 0;
        private int strideUV = 0;
        private int strideU = 0;
        private int strideV = 0;

        private int paddedStrideY = 0;
        private int paddedStrideUV = 0;
        private int paddedStrideU = 0;
        private int paddedStrideV = 0;

        public Builder setEncoderDimensions(final Dimensions dimensions) {
            encoderDimensions = dimensions;
            return this;
        }

        public Builder setEncoderName(final String name) {
            encoderName = name;
            return this;
        }

        public Builder setMimeFormat(final String format) {
            mimeFormat = format;
            return this;
        }

        public Builder setColorFormat(final int format) {
            colorFormat = format;
            return this;
        }

        public Builder setLockBuffer(final boolean lock) {
            lockBuffer = lock;
            return this;
        }

        public Builder setConfigureAudio(final boolean config) {
            configureAudio = config;
            return this;
        }

        public Builder setConfigureVideo(final boolean config) {
            configureVideo = config;
            return this;
        }

        public Builder setUseHW2D(final boolean use) {
            useHW2D = use;
            return this;
        }

        public Builder setCodecPaddingRule(int rule) {
            codecPaddingRule = rule;
            return this;
        }

        public Builder setChromaOffset(int u, int v) {
            this.chromaOffsetU = u;
            this.chromaOffsetV = v;
            return this;
        }

        public Builder setPlanarOffset(int u, int v) {
            this.planarOffsetU = u;
            this.planarOffsetV = v;
            return this;
        }

        /**
         * The first argument goes to strideY and the second to paddedStrideY; build() overwrites
         * both when a padding rule is applied.
         */
        public Builder setStrideY(int unpadded, int padded) {
            this.strideY = unpadded;
            this.paddedStrideY = padded;
            return this;
        }

        public Builder setStrideUV(int unpadded, int padded) {
            this.strideUV = unpadded;
            this.paddedStrideUV = padded;
            return this;
        }

        public Builder setStrideU(int unpadded, int padded) {
            this.strideU = unpadded;
            this.paddedStrideU = padded;
            return this;
        }

        public Builder setStrideV(int unpadded, int padded) {
            this.strideV = unpadded;
            this.paddedStrideV = padded;
            return this;
        }

        public DeviceInfo build() {
            // preproccess instance build here
            // padding rule bits: 4 pads strides to 16, 1 pads slice heights to 16, 2 aligns the Y plane size to 2048
            if (this.codecPaddingRule > 0) {
                // Only a positive rule gets here; without dimensions it just warns and keeps the
                // hand-set strides and offsets.
                if (encoderDimensions == null) {
                    Norratia.Logger.warn("You must include dimensions when using a codec padding rule! Ignoring padding rule.");
                } else {
                    // Odd sizes only warn; halving for the U and V strides then truncates, e.g. a
                    // 721 width gives 360.
                    if ((encoderDimensions.width % 2) + (encoderDimensions.height % 2) > 0) {
                        Norratia.Logger.warn("Video dimensions should be even! Current dimensions: " + encoderDimensions.width + "x"  + encoderDimensions.height);
                    }
                    // we assume that FrameTime in encoderDimensions is Width : Height.
                    final int h = encoderDimensions.height < encoderDimensions.width ? encoderDimensions.height : encoderDimensions.width;
                    // h is the shorter side and w the longer, so 1920x1080 and 1080x1920 yield
                    // identical results.
                    final int w = encoderDimensions.height > encoderDimensions.width ? encoderDimensions.height : encoderDimensions.width;
                    int _w = h;

                    if ((this.codecPaddingRule & 4) > 0) {
                        // (x + 15) & -16 rounds a non-negative x up to a multiple of 16: 1080
                        // becomes 1088, while 1920 is unchanged.
                        _w = (_w + 15) & -16;
                    }
                    strideY = strideUV = _w;
                    strideU = strideV = _w / 2;

                    int _h = w;
                    if ((this.codecPaddingRule & 1) > 0) {
                        _h = (_h + 15) & -16;
                    }

                    // The Y plane size is stride times rows, rounded up to a multiple of 2048 when
                    // bit 2 is set; 1088 * 1920 = 2088960 is already 1020 * 2048.
                    int _yPlaneSize = strideY * _h;
                    if ((this.codecPaddingRule & 2) > 0) {
                        _yPlaneSize = (_yPlaneSize + 2047) & -2048;
                    }
                    // For 1920x1080 with rule 7: chromaOffsetU = 2088960 - 2073600 = 15360 and
                    // planarOffsetU = 1044480 / 2 - 1036800 / 2 = 522240 - 518400 = 3840.
                    chromaOffsetU = _yPlaneSize - (h * w);
                    planarOffsetU = ((strideU * _h) / 2) - (((h / 2) * w) / 2);

                    // The second pass swaps the roles, using the longer side as row width and the
                    // shorter as row count; for 1920x1080 with rule 7 this gives padded stride
                    // 1920, 1088 rows, chromaOffsetV 15360 and planarOffsetV 3840.
                    if ((this.codecPaddingRule & 4) > 0) {
                        _w = (w + 15) & -16;
                    } else {
                        _w = w;
                    }

                    paddedStrideY = paddedStrideUV = _w;
                    paddedStrideU = paddedStrideV = _w / 2;

                    if ((this.codecPaddingRule & 1) > 0) {
                        _h = (h + 15) & -16;
                    } else {
                        _h = h;
                    }

                    _yPlaneSize = paddedStrideY * _h;
                    if ((this.codecPaddingRule & 2) > 0) {
                        _yPlaneSize = (_yPlaneSize + 2047) & -2048;
                    }
                    chromaOffsetV = _yPlaneSize - (h * w);
                    planarOffsetV = ((paddedStrideU * _h) / 2) - (((w / 2) * h) / 2);
                }
            }

            // Each build() returns a new instance holding a copy of the builder's current values.
            final DeviceInfo vo = new DeviceInfo();
            vo.encoderDimensions = encoderDimensions;
            vo.encoderName = encoderName;
            vo.mimeFormat = mimeFormat;
            vo.colorFormat = colorFormat;
            vo.lockBuffer = lockBuffer;

            vo.chromaOffsetU = chromaOffsetU;
            vo.chromaOffsetV = chromaOffsetV;
            vo.planarOffsetU = planarOffsetU;
            vo.planarOffsetV = planarOffsetV;

            vo.strideY = strideY;
            vo.strideUV = strideUV;
            vo.strideU = strideU;
            vo.strideV = strideV;

            vo.paddedStrideY = paddedStrideY;
            vo.paddedStrideUV = paddedStrideUV;
            vo.paddedStrideU = paddedStrideU;
            vo.paddedStrideV = paddedStrideV;

            vo.configureAudio = configureAudio;
            vo.configureVideo = configureVideo;
            vo.useHW2D = useHW2D;
            return vo;
        }
    }
}
