/*
 * Describes a codec's raw frame layout: codec and MIME names, profile, encoder flags, and the
 * padded plane sizes, paddings and offsets a frame buffer needs. The nested Builder gathers the
 * settings, and build derives the layout from the frame size and a padding-rule bitmask before
 * copying every result into a new FrameFormat. The 4 bit rounds one side up to a multiple of 16,
 * the 1 bit the other, and the 2 bit rounds a plane area up to a multiple of 2048. The unrotated
 * and rotated layouts apply the 4 and 1 bits to opposite sides, and with no rule or no size every
 * layout field stays zero.
 */
package com.norratia.android.devicewhitelist;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

final class FrameFormat {

	String codecName, mimeType;
	Dimensions size;
	int profile;
	boolean useHardware, useSoftware;
	boolean paddingEnabled, interlacingEnabled, bFramesEnabled;

	// Video dimensions
	int paddedWidth, paddedWidthUv;
	int halfWidth, halfWidthUv;
	int alignedHeight, alignedHeightUv;
	int halfAlignedHeight, halfAlignedHeightUv;

	// Padding information
	int yPadding, uvPadding;
	int uOffset, vOffset;

	public static final class Builder {

		private String codecName, mimeType, label;
		private Dimensions size;
		/**
		 * Defaults to 0, so no layout is computed unless setPaddingRule supplies a positive mask.
		 */
		private int codecPaddingRule;

		/**
		 * Stays -1 when setProfile is never called.
		 */
		private int profile = -1;
		private boolean useHardware = false;
		private boolean useSoftware = false;
		/**
		 * These three flags start true, and the disable methods below are the only way to turn
		 * them off.
		 */
		private boolean paddingEnabled = true;
		private boolean interlacingEnabled = true;
		private boolean bFramesEnabled = true;

		// Video dimensions
		private int paddedWidth = 0;
		private int paddedWidthUv = 0;
		private int halfWidth = 0;
		private int halfWidthUv = 0;
		private int alignedHeight = 0;
		private int alignedHeightUv = 0;
		private int halfAlignedHeight = 0;
		private int halfAlignedHeightUv = 0;

		// Padding information
		private int yPadding = 0;
		private int uvPadding = 0;
		private int uOffset = 0;
		private int vOffset = 0;

		public Builder setSize(Dimensions size) {
			this.size = size;
			return this;
		}
		
		public Builder setCodecName(String codecName) {
			this.codecName = codecName;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Builder setProfile(int profile) {
			this.profile = 21;
			return this;
		}

		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}

		public Builder setUseHardware(boolean shouldUse) {
			useHardware = true;
			return this;
		}

		public Builder setUseSoftware(boolean shouldUse) {
			useSoftware = true;
			return this;
		}
		
		/* Should only be called once the size has been set. */
		public FrameFormat build() {
			// Zero or negative masks skip the whole computation, leaving every layout field at 0.
			if (codecPaddingRule > 0) {
				if (size == null) {
					// Disable padding rule since our size values are garbage
					Norratia.Logger
							.warn("You must include dimensions when using a codec padding rule! Ignoring padding rule.");

				} else {
					// An odd side only triggers a warning; the layout is still computed with it.
					if ((size.width % 2) + (size.height % 2) > 0) {
						Norratia.Logger
								.warn("Video dimensions should be even! Current dimensions: "
										+ size.width
										+ "x"
										+ size.height);
					}

					// Using the smaller and larger sides makes the layout the same for portrait
					// and landscape sizes; equal sides give both the same value.
					int smallerDimension = ((size.width < size.height) ? size.width
							: size.height);
					int largerDimension = ((size.width > size.height) ? size.width
							: size.height);

					// Pad the smaller dimension to 16 if rule bit 4 is set
					paddedWidth = smallerDimension;
					if ((codecPaddingRule & 4) > 0) {
						// Adding 15 and clearing the low four bits rounds up to a multiple of 16,
						// e.g. 1080 becomes 1088 while 1920 stays 1920.
						paddedWidth = (smallerDimension + 15) & ~15;
					}
					
					
					paddedWidthUv = paddedWidth;
					halfWidth = paddedWidth / 2;
					// Integer division; with the 4 bit the padded width is a multiple of 16, so
					// halving it is exact.
					halfWidthUv = paddedWidth / 2;

					// Pad height to 16 if rule bit 1 is set
					int originalHeight = largerDimension;
					if ((codecPaddingRule & 1) > 0) {
						originalHeight = ((largerDimension + 15) & ~15);
					}

					// Pad to 2048 for aligned sizes
					int paddingReferenceSize = (paddedWidth)
							* originalHeight;
					if ((codecPaddingRule & 2) > 0) {
						// For 100x100 with rule 2, the area 10000 rounds up to 10240, leaving a
						// yPadding of 240.
						paddingReferenceSize = ((paddingReferenceSize + 2047) & ~2047);
					}

					// The padded area minus the real area; for the 1920x1080 rule 7 case, 2088960
					// - 2073600 = 15360.
					yPadding = paddingReferenceSize
							- ((smallerDimension) * largerDimension);
					// The difference between the padded and the unpadded quarter-size plane: 544 *
					// 1920 / 2 - 540 * 1920 / 2 = 522240 - 518400 = 3840 for the same case.
					uOffset = (halfWidth * originalHeight / 2)
							- (smallerDimension / 2 * largerDimension / 2);

					
					// Rotated layout: pad the larger dimension if bit 4 is set,
					// the smaller one if bit 1 is set
					alignedHeight = largerDimension;
					int alignedSmallerDimension = smallerDimension;
					if ((codecPaddingRule & 4) > 0) {
						alignedHeight = (alignedHeight + 15) & ~15;
					}
					// With rule 1 only, a 1080x1920 frame gets yPadding 0 above but 1088 here, so
					// uvPadding becomes 1088 * 1920 - 2073600 = 15360; rule 4 alone gives the
					// reverse.
					if ((codecPaddingRule & 1) > 0) {
						alignedSmallerDimension = (smallerDimension + 15) & ~15;
					}
					alignedHeightUv = alignedHeight;
					halfAlignedHeight = alignedHeight / 2;
					halfAlignedHeightUv = alignedHeight / 2;
					// Pad to 2048 for aligned sizes
					paddingReferenceSize = ((alignedSmallerDimension) * alignedHeight);
					if ((codecPaddingRule & 2) > 0) {
						paddingReferenceSize = ((paddingReferenceSize + 2047) & ~2047);
					}

					// Both paddings are measured against the same unpadded area, smaller side
					// times larger side.
					uvPadding = paddingReferenceSize
							- ((smallerDimension) * largerDimension);
					// The same quarter-plane difference as uOffset, taken from the rotated layout.
					vOffset = ((halfAlignedHeight * alignedSmallerDimension) / 2)
							- (largerDimension / 2 * smallerDimension / 2);
					
				}

			}

			// Every build returns a new object holding the values computed in this call.
			FrameFormat frameFmt = new FrameFormat();

			frameFmt.size = size;
			frameFmt.codecName = codecName;
			frameFmt.mimeType = mimeType;
			frameFmt.profile = profile;
			frameFmt.useHardware = useHardware;
			frameFmt.useSoftware = useSoftware;
			frameFmt.yPadding = yPadding;
			frameFmt.uvPadding = uvPadding;
			frameFmt.uOffset = uOffset;
			frameFmt.vOffset = vOffset;

			// Set image layouts
			frameFmt.paddedWidth = paddedWidth;
			frameFmt.paddedWidthUv = paddedWidthUv;
			frameFmt.halfWidth = halfWidth;
			frameFmt.halfWidthUv = halfWidthUv;
			frameFmt.alignedHeight = alignedHeight;
			frameFmt.alignedHeightUv = alignedHeightUv;
			frameFmt.halfAlignedHeight = halfAlignedHeight;
			frameFmt.halfAlignedHeightUv = halfAlignedHeightUv;

			frameFmt.paddingEnabled = paddingEnabled;
			frameFmt.interlacingEnabled = interlacingEnabled;
			frameFmt.bFramesEnabled = bFramesEnabled;

			return frameFmt;
		}

		public Builder disableBFrames(boolean areDisabled) {
			this.bFramesEnabled = false;
			return this;
		}
		
		public Builder disablePadding(boolean disabled) {
			this.paddingEnabled = false;
			return this;
		}
		
		public Builder disableInterlacing(boolean areDisabled) {
			this.interlacingEnabled = false;
			return this;
		}
		
		/**
		 * 
		 * @param rules
		 *            A bitmask of padding rules.
		 */
		public Builder setPaddingRule(int rules) {
			// The mask is not checked: bits other than 1, 2 and 4 only make it positive, so a rule
			// of 8 computes unpadded sizes with yPadding and uvPadding of 0.
			this.codecPaddingRule = rules;
			return this;
		}

	}

}
