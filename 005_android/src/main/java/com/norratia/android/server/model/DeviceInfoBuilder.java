/*
 * Collects a device's video, audio and image-buffer settings, either through chained setters or
 * parsed by Gson from a server payload, and turns them into a DeviceInfo. Each setter writes one
 * field on the builder or on one of its three nested holder objects and returns the builder for
 * chaining. When a padding rule and dimensions are both present, build() first derives every
 * stride and offset from the dimensions, replacing any set by hand. It then copies the codec and
 * buffer fields onto a new DeviceInfo.
 */
package com.norratia.android.server.model;

import com.google.gson.annotations.SerializedName;
import com.norratia.android.Norratia;
import com.norratia.android.device.DeviceInfo;

/**
 * Field names in @SerializedName annotations are the wire keys, so renaming a Java field is harmless but
 * changing a key string breaks parsing of existing payloads.
 */
public class DeviceInfoBuilder {
   /**
    * Gson creates these classes through their no-argument constructors, so keys missing from a
    * parsed payload keep the initial values written here.
    */
   @SerializedName("name")
   public String name = null;
   @SerializedName("video_codec")
   public DeviceInfoBuilder.VideoCodec videoCodec = new DeviceInfoBuilder.VideoCodec();
   @SerializedName("audio_codec")
   public DeviceInfoBuilder.AudioCodec audioCodec = new DeviceInfoBuilder.AudioCodec();
   @SerializedName("image_buffer")
   public DeviceInfoBuilder.ImageBuffer imageBuffer = new DeviceInfoBuilder.ImageBuffer();
   @SerializedName("circular_buffer_size")
   public int circularBufferSize = 2;
   @SerializedName("target_frame_time")
   public double targetFrameTime = 0.02666666667;
   /**
    * Bit flags of paddingRule: 1 rounds the row count up to 16, 2 rounds the plane size up to 2048
    * and 4 rounds the row stride up to 16. build() tests these bits as the literal numbers, not
    * through these names.
    */
   static final int VERTICAL_STRIDE_MOD_16 = 1;
   static final int TOTAL_SIZE_MOD_2048 = 2;
   static final int HORIZONTAL_STRIDE_MOD_16 = 4;

   public DeviceInfoBuilder setName(String val) {
      this.name = val;
      return this;
   }

   /**
    * Stores a copy, so later changes to the caller's Dimensions do not reach the builder; a null
    * argument throws NullPointerException.
    */
   public DeviceInfoBuilder setEncoderDimensions(Dimensions dimensions) {
      this.videoCodec.dimensions = new Dimensions(dimensions.width, dimensions.height);
      return this;
   }

   public DeviceInfoBuilder setAudioEncoderName(String val) {
      this.audioCodec.name = val;
      return this;
   }

   public DeviceInfoBuilder setEncoderName(String val) {
      this.videoCodec.name = val;
      return this;
   }

   public DeviceInfoBuilder setMimeFormat(String val) {
      this.videoCodec.mimeFormat = val;
      return this;
   }

   public DeviceInfoBuilder setColorFormat(int val) {
      this.videoCodec.colorFormat = val;
      return this;
   }

   public DeviceInfoBuilder setSwapUV(boolean val) {
      this.imageBuffer.swapUV = val;
      return this;
   }

   public DeviceInfoBuilder setConfigureAudio(boolean val) {
      this.audioCodec.createByName = val;
      return this;
   }

   public DeviceInfoBuilder setConfigureVideo(boolean val) {
      this.videoCodec.createByName = val;
      return this;
   }

   public DeviceInfoBuilder setUseHW2D(boolean val) {
      this.imageBuffer.useHW2D = val;
      return this;
   }

   /**
    * With any value above zero and dimensions set, build() overwrites all stride and offset
    * fields, so the stride and offset setters below then have no effect on the result.
    */
   public DeviceInfoBuilder setCodecPaddingRule(int val) {
      this.imageBuffer.paddingRule = val;
      return this;
   }

   public DeviceInfoBuilder setChromaOffsetPortrait(int val) {
      this.imageBuffer.chromaOffsetPortrait = val;
      return this;
   }

   public DeviceInfoBuilder setChromaOffsetLandscape(int val) {
      this.imageBuffer.chromaOffsetLandscape = val;
      return this;
   }

   public DeviceInfoBuilder setPlanarOffsetPortrait(int val) {
      this.imageBuffer.planarOffsetPortrait = val;
      return this;
   }

   public DeviceInfoBuilder setPlanarOffsetLandscape(int val) {
      this.imageBuffer.planarOffsetLandscape = val;
      return this;
   }

   public DeviceInfoBuilder setStrideYPortrait(int val) {
      this.imageBuffer.strideYPortrait = val;
      return this;
   }

   public DeviceInfoBuilder setStrideUVPortrait(int val) {
      this.imageBuffer.strideUVPortrait = val;
      return this;
   }

   public DeviceInfoBuilder setStrideUPortrait(int val) {
      this.imageBuffer.strideUPortrait = val;
      return this;
   }

   public DeviceInfoBuilder setStrideVPortrait(int val) {
      this.imageBuffer.strideVPortrait = val;
      return this;
   }

   public DeviceInfoBuilder setStrideYLandscape(int val) {
      this.imageBuffer.strideYLandscape = val;
      return this;
   }

   public DeviceInfoBuilder setStrideUVLandscape(int val) {
      this.imageBuffer.strideUVLandscape = val;
      return this;
   }

   public DeviceInfoBuilder setStrideULandscape(int val) {
      this.imageBuffer.strideULandscape = val;
      return this;
   }

   public DeviceInfoBuilder setStrideVLandscape(int val) {
      this.imageBuffer.strideVLandscape = val;
      return this;
   }

   public DeviceInfoBuilder setCircularBufferSize(int val) {
      this.circularBufferSize = val;
      return this;
   }

   public DeviceInfoBuilder setTargetFrameTime(double val) {
      this.targetFrameTime = val;
      return this;
   }

   /**
    * Derived values are written back into imageBuffer, so calling build again with unchanged
    * dimensions and rule gives the same result. Without dimensions, the padding rule only logs a
    * warning and the hand-set strides and offsets pass through unchanged.
    */
   public DeviceInfo build() {
      if(this.imageBuffer.paddingRule > 0) {
         if(this.videoCodec.dimensions == null) {
            Norratia.Logger.warn("You must include dimensions when using a codec padding rule! Ignoring padding rule.");
         } else {
            // The two remainders sum to non-zero when either side is odd; 1081x1920 gives 1. Odd
            // sizes only log a warning, and the computation continues with them.
            if(this.videoCodec.dimensions.height % 2 + this.videoCodec.dimensions.width % 2 > 0) {
               Norratia.Logger.warn("Video dimensions should be even! Current dimensions: " + this.videoCodec.dimensions.width + "x" + this.videoCodec.dimensions.height);
            }

            // Portrait uses the short edge as row width and the long edge as row count, and
            // landscape swaps them. The choice depends on which side is larger, not on which one
            // is called width.
            int shortEdge = this.videoCodec.dimensions.height < this.videoCodec.dimensions.width?this.videoCodec.dimensions.height:this.videoCodec.dimensions.width;
            int longEdge = this.videoCodec.dimensions.height > this.videoCodec.dimensions.width?this.videoCodec.dimensions.height:this.videoCodec.dimensions.width;
            // Strides are rounded up to a multiple of 16, total sizes to a multiple of 2048, as the padding rule asks
            int stride = shortEdge;
            if((this.imageBuffer.paddingRule & 4) > 0) {
               // Addition binds tighter than &, so this is (shortEdge + 15) & -16, which rounds up
               // to the next multiple of 16: 1080 becomes 1088, while 720 stays 720.
               stride = shortEdge + 15 & -16;
            }

            this.imageBuffer.strideYPortrait = stride;
            this.imageBuffer.strideUVPortrait = stride;
            // The U and V strides are half the luma stride, using integer division.
            this.imageBuffer.strideUPortrait = stride / 2;
            this.imageBuffer.strideVPortrait = stride / 2;
            int paddedHeight = longEdge;
            if((this.imageBuffer.paddingRule & 1) > 0) {
               paddedHeight = longEdge + 15 & -16;
            }

            int totalSize = this.imageBuffer.strideYPortrait * paddedHeight;
            if((this.imageBuffer.paddingRule & 2) > 0) {
               // Take a 100x200 source with all three bits set: the stride 112 times the 208 rows
               // gives 23296, which rounds up to 24576, twelve blocks of 2048.
               totalSize = totalSize + 2047 & -2048;
            }

            // The offset is the padded luma plane size minus the unpadded pixel count. For
            // 1080x1920 with rule 7, 1088 * 1920 = 2088960, already a multiple of 2048, minus
            // 2073600 gives 15360.
            this.imageBuffer.chromaOffsetPortrait = totalSize - shortEdge * longEdge;
            // The same idea applies to the U plane, evaluated left to right. For 1080x1920, 544 *
            // 1920 / 2 = 522240 minus 540 * 1920 / 2 = 518400 gives 3840.
            this.imageBuffer.planarOffsetPortrait = this.imageBuffer.strideUPortrait * paddedHeight / 2 - shortEdge / 2 * longEdge / 2;
            // Landscape rows are longEdge wide and shortEdge tall. For 1080x1920 the stride 1920
            // and the 1088 rows give the same 2088960-byte plane, so the offsets are again 15360
            // and 3840.
            int strideWidth = longEdge;
            if((this.imageBuffer.paddingRule & 4) > 0) {
               strideWidth = longEdge + 15 & -16;
            }

            this.imageBuffer.strideYLandscape = strideWidth;
            this.imageBuffer.strideUVLandscape = strideWidth;
            this.imageBuffer.strideULandscape = strideWidth / 2;
            this.imageBuffer.strideVLandscape = strideWidth / 2;
            int paddedHeightLandscape = shortEdge;
            if((this.imageBuffer.paddingRule & 1) > 0) {
               paddedHeightLandscape = shortEdge + 15 & -16;
            }

            // This reuses totalSize, so the portrait value is no longer available after this line.
            totalSize = this.imageBuffer.strideYLandscape * paddedHeightLandscape;
            if((this.imageBuffer.paddingRule & 2) > 0) {
               totalSize = totalSize + 2047 & -2048;
            }

            this.imageBuffer.chromaOffsetLandscape = totalSize - shortEdge * longEdge;
            this.imageBuffer.planarOffsetLandscape = this.imageBuffer.strideULandscape * paddedHeightLandscape / 2 - longEdge / 2 * shortEdge / 2;
         }
      }

      DeviceInfo deviceInfo = new DeviceInfo();
      // Assigns the reference, so the DeviceInfo shares the builder's Dimensions object until
      // setEncoderDimensions replaces it with a new copy.
      deviceInfo.dimensions = this.videoCodec.dimensions;
      deviceInfo.audioEncoderName = this.audioCodec.name;
      deviceInfo.encoderName = this.videoCodec.name;
      deviceInfo.mimeFormat = this.videoCodec.mimeFormat;
      deviceInfo.colorFormat = this.videoCodec.colorFormat;
      deviceInfo.swapUV = this.imageBuffer.swapUV;
      deviceInfo.chromaOffsetPortrait = this.imageBuffer.chromaOffsetPortrait;
      deviceInfo.chromaOffsetLandscape = this.imageBuffer.chromaOffsetLandscape;
      deviceInfo.planarOffsetPortrait = this.imageBuffer.planarOffsetPortrait;
      deviceInfo.planarOffsetLandscape = this.imageBuffer.planarOffsetLandscape;
      deviceInfo.strideYPortrait = this.imageBuffer.strideYPortrait;
      deviceInfo.strideUVPortrait = this.imageBuffer.strideUVPortrait;
      deviceInfo.strideUPortrait = this.imageBuffer.strideUPortrait;
      deviceInfo.strideVPortrait = this.imageBuffer.strideVPortrait;
      deviceInfo.strideYLandscape = this.imageBuffer.strideYLandscape;
      deviceInfo.strideUVLandscape = this.imageBuffer.strideUVLandscape;
      deviceInfo.strideULandscape = this.imageBuffer.strideULandscape;
      deviceInfo.strideVLandscape = this.imageBuffer.strideVLandscape;
      deviceInfo.createAudioByName = this.audioCodec.createByName;
      deviceInfo.createVideoByName = this.videoCodec.createByName;
      deviceInfo.useHW2D = this.imageBuffer.useHW2D;
      return deviceInfo;
   }

   /**
    * Wire form of the image_buffer object. Its zero strides and offsets reach DeviceInfo as they
    * are when no padding rule applies and no setter has changed them.
    */
   public static class ImageBuffer {
      @SerializedName("swap_uv")
      public boolean swapUV = false;
      @SerializedName("padding_rule")
      public int paddingRule = 0;
      @SerializedName("chroma_offset_portrait")
      public int chromaOffsetPortrait = 0;
      @SerializedName("chroma_offset_landscape")
      public int chromaOffsetLandscape = 0;
      @SerializedName("planar_offset_portrait")
      public int planarOffsetPortrait = 0;
      @SerializedName("planar_offset_landscape")
      public int planarOffsetLandscape = 0;
      @SerializedName("stride_y_portrait")
      public int strideYPortrait = 0;
      @SerializedName("stride_y_landscape")
      public int strideYLandscape = 0;
      @SerializedName("stride_u_portrait")
      public int strideUPortrait = 0;
      @SerializedName("stride_u_landscape")
      public int strideULandscape = 0;
      @SerializedName("stride_v_portrait")
      public int strideVPortrait = 0;
      @SerializedName("stride_v_landscape")
      public int strideVLandscape = 0;
      @SerializedName("stride_uv_portrait")
      public int strideUVPortrait = 0;
      @SerializedName("stride_uv_landscape")
      public int strideUVLandscape = 0;
      @SerializedName("use_hw2d")
      public boolean useHW2D = true;
   }

   /**
    * createByName starts true here and in VideoCodec; setConfigureAudio and setConfigureVideo
    * write these flags.
    */
   public static class AudioCodec {
      @SerializedName("name")
      public String name = null;
      @SerializedName("create_by_name")
      public boolean createByName = true;
   }

   public static class VideoCodec {
      @SerializedName("dimensions")
      public Dimensions dimensions = null;
      @SerializedName("name")
      public String name = null;
      @SerializedName("mime")
      public String mimeFormat = null;
      /**
       * Starts at -1 and reaches DeviceInfo unchanged unless setColorFormat or the payload sets
       * it.
       */
      @SerializedName("color_format")
      public int colorFormat = -1;
      @SerializedName("create_by_name")
      public boolean createByName = true;
   }
}
