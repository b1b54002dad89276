/*
 * Collects per-device encoder settings through chained setters and turns them into a VideoApi in
 * build. The nested AudioCodec, VideoCodec, ImageBuffer and UnsupportedRenderer classes carry Gson
 * names, so the same tree can be written to or read from JSON with those keys. Setters only store
 * values. Build first lets a positive padding rule, with dimensions set, overwrite the
 * image-buffer strides and offsets for both orientations, then copies the settings into the
 * VideoApi and turns the renderer list into an EncodingOption array.
 */
package com.norratia.android.server.model.sdk;

import com.google.gson.annotations.SerializedName;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.renderer.EncodingOption;
import com.norratia.android.server.api.VideoApi;

import java.util.Vector;

public class DeviceInfoBuilderModel
{
    public static class AudioCodec
    {
        @SerializedName(value="name")
        public String name = null;

        @SerializedName(value="create_by_name")
        public boolean createByName = true;
    }

    public static class VideoCodec
    {
        @SerializedName(value="dimensions")
        public Dimensions dimensions = null;

        @SerializedName(value="name")
        public String name = null;

        @SerializedName(value="mime")
        public String mimeFormat = null;

        /**
         * Starts at -1 and keeps that value unless setColorFormat is called; build passes it on
         * unchanged.
         */
        @SerializedName(value="color_format")
        public int colorFormat = -1;

        @SerializedName(value="create_by_name")
        public boolean createByName = true;
    }

    public static class UnsupportedRenderer
    {
        @SerializedName(value="renderer")
        public String renderer;

        @SerializedName(value="vendor")
        public String vendor;

        @SerializedName(value="version")
        public String version;
    }

    /**
     * Each layout value comes in a portrait and a landscape form. When build applies a padding
     * rule, it recomputes every stride and offset here except swapUV and useHW2D. Otherwise they
     * keep whatever the setters stored, or zero.
     */
    public static class ImageBuffer
    {
        @SerializedName(value="swap_uv")
        public boolean swapUV = false;

        @SerializedName(value="padding_rule")
        public int paddingRule = 0;

        @SerializedName(value="chroma_offset_portrait")
        public int chromaOffsetPortrait = 0;

        @SerializedName(value="chroma_offset_landscape")
        public int chromaOffsetLandscape = 0;

        @SerializedName(value="planar_offset_portrait")
        public int planarOffsetPortrait = 0;

        @SerializedName(value="planar_offset_landscape")
        public int planarOffsetLandscape = 0;

        @SerializedName(value="stride_y_portrait")
        public int strideYPortrait = 0;

        @SerializedName(value="stride_y_landscape")
        public int strideYLandscape = 0;

        @SerializedName(value="stride_u_portrait")
        public int strideUPortrait = 0;

        @SerializedName(value="stride_u_landscape")
        public int strideULandscape = 0;

        @SerializedName(value="stride_v_portrait")
        public int strideVPortrait = 0;

        @SerializedName(value="stride_v_landscape")
        public int strideVLandscape = 0;

        @SerializedName(value="stride_uv_portrait")
        public int strideUVPortrait = 0;

        @SerializedName(value="stride_uv_landscape")
        public int strideUVLandscape = 0;

        @SerializedName(value="use_hw2d")
        public boolean useHW2D = true;
    }

    @SerializedName(value="name")
    public String name = null;

    @SerializedName(value="video_codec")
    public VideoCodec videoCodec = new VideoCodec();

    @SerializedName(value="audio_codec")
    public AudioCodec audioCodec = new AudioCodec();

    @SerializedName(value="image_buffer")
    public ImageBuffer imageBuffer = new ImageBuffer();

    /**
     * Filled only through addUnsupportedRenderer; its order is the order of the options array that
     * build produces.
     */
    @SerializedName(value="unsupported_renderers")
    public Vector<UnsupportedRenderer> unsupportedRenderers = new Vector<>();

    @SerializedName(value="circular_buffer_size")
    public int circularBufferSize = 2;

    @SerializedName(value="target_frame_time")
    public double targetFrameTime = 0.02666666667;

    @SerializedName(value="is_test_config")
    public boolean testConfig = false;

    @SerializedName(value="disable_device")
    public boolean disableDevice = false;

    /**
     * These bit values match the masks build tests on paddingRule: 1 pads the row count to a
     * multiple of 16, 2 pads the luma plane size to a multiple of 2048, and 4 pads the stride to a
     * multiple of 16. They can be combined, so 7 applies all three.
     */
    static final int VERTICAL_STRIDE_MOD_16 = 1;
    static final int TOTAL_SIZE_MOD_2048 = 2;
    static final int HORIZONTAL_STRIDE_MOD_16 = 4;

    /**
     * Every setter writes one field and returns this, so calls chain up to build.
     */
    public DeviceInfoBuilderModel setName(String name)
    {
        this.name = name;
        return this;
    }

    /**
     * Stores a new Dimensions from the width and height, so later changes to the caller's
     * object do not reach the codec. A null model throws.
     */
    public DeviceInfoBuilderModel setEncoderDimensions(Dimensions model)
    {
        this.videoCodec.dimensions = new Dimensions(model.width, model.height);
        return this;
    }

    public DeviceInfoBuilderModel setAudioEncoderName(String name)
    {
        this.audioCodec.name = name;
        return this;
    }

    public DeviceInfoBuilderModel setEncoderName(String name)
    {
        this.videoCodec.name = name;
        return this;
    }

    public DeviceInfoBuilderModel setMimeFormat(String mimeFormat)
    {
        this.videoCodec.mimeFormat = mimeFormat;
        return this;
    }

    public DeviceInfoBuilderModel setColorFormat(int colorFormat)
    {
        this.videoCodec.colorFormat = colorFormat;
        return this;
    }

    public DeviceInfoBuilderModel setSwapUV(boolean swapUV)
    {
        this.imageBuffer.swapUV = swapUV;
        return this;
    }

    public DeviceInfoBuilderModel setConfigureAudio(boolean createByName)
    {
        this.audioCodec.createByName = createByName;
        return this;
    }

    public DeviceInfoBuilderModel setConfigureVideo(boolean createByName)
    {
        this.videoCodec.createByName = createByName;
        return this;
    }

    public DeviceInfoBuilderModel setUseHW2D(boolean useHW2D)
    {
        this.imageBuffer.useHW2D = useHW2D;
        return this;
    }

    /**
     * Any value above zero makes build derive the strides and offsets itself, which discards
     * values given to the stride and offset setters below. Zero or a negative value leaves them as
     * set.
     */
    public DeviceInfoBuilderModel setCodecPaddingRule(int paddingRule)
    {
        this.imageBuffer.paddingRule = paddingRule;
        return this;
    }

    public DeviceInfoBuilderModel setChromaOffsetPortrait(int chromaOffsetPortrait)
    {
        this.imageBuffer.chromaOffsetPortrait = chromaOffsetPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setChromaOffsetLandscape(int chromaOffsetLandscape)
    {
        this.imageBuffer.chromaOffsetLandscape = chromaOffsetLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setPlanarOffsetPortrait(int planarOffsetPortrait)
    {
        this.imageBuffer.planarOffsetPortrait = planarOffsetPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setPlanarOffsetLandscape(int planarOffsetLandscape)
    {
        this.imageBuffer.planarOffsetLandscape = planarOffsetLandscape;
        return this;
    }

    /**
     * This stride only reaches the VideoApi when the padding rule is zero or negative, or when no
     * dimensions are set.
     */
    public DeviceInfoBuilderModel setStrideYPortrait(int strideYPortrait)
    {
        this.imageBuffer.strideYPortrait = strideYPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideUVPortrait(int strideUVPortrait)
    {
        this.imageBuffer.strideUVPortrait = strideUVPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideUPortrait(int strideUPortrait)
    {
        this.imageBuffer.strideUPortrait = strideUPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideVPortrait(int strideVPortrait)
    {
        this.imageBuffer.strideVPortrait = strideVPortrait;
        return this;
    }

    public DeviceInfoBuilderModel setStrideYLandscape(int strideYLandscape)
    {
        this.imageBuffer.strideYLandscape = strideYLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setStrideUVLandscape(int strideUVLandscape)
    {
        this.imageBuffer.strideUVLandscape = strideUVLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setStrideULandscape(int strideULandscape)
    {
        this.imageBuffer.strideULandscape = strideULandscape;
        return this;
    }

    public DeviceInfoBuilderModel setStrideVLandscape(int strideVLandscape)
    {
        this.imageBuffer.strideVLandscape = strideVLandscape;
        return this;
    }

    public DeviceInfoBuilderModel setCircularBufferSize(int circularBufferSize)
    {
        this.circularBufferSize = circularBufferSize;
        return this;
    }

    public DeviceInfoBuilderModel setTargetFrameTime(double targetFrameTime)
    {
        this.targetFrameTime = targetFrameTime;
        return this;
    }

    public DeviceInfoBuilderModel setTestConfig(boolean testConfig)
    {
        this.testConfig = testConfig;
        return this;
    }

    public DeviceInfoBuilderModel setDisableDevice(boolean disableDevice)
    {
        this.disableDevice = disableDevice;
        return this;
    }

    /**
     * The parameters arrive as version, vendor, renderer, but build passes them to EncodingOption
     * as renderer, vendor, version.
     */
    public DeviceInfoBuilderModel addUnsupportedRenderer(String version, String vendor, String renderer)
    {
        UnsupportedRenderer unsupportedRenderer = new UnsupportedRenderer();
        unsupportedRenderer.renderer = renderer;
        unsupportedRenderer.vendor = vendor;
        unsupportedRenderer.version = version;
        this.unsupportedRenderers.add(unsupportedRenderer);
        return this;
    }

    /**
     * Each call recomputes the derived layout from the same inputs, so building twice without
     * changing setters gives the same values.
     */
    public VideoApi build()
    {
        // Derive strides and plane offsets for both orientations from the padding rule bits
        if (this.imageBuffer.paddingRule > 0)
        {
            // Without dimensions nothing can be derived, so the rule is skipped and the manual
            // strides and offsets stay in effect.
            if (this.videoCodec.dimensions == null)
            {
                Norratia.Logger.warn("You must include dimensions when using a codec padding rule! Ignoring padding rule.");
            }
            else
            {
                // The sum is above zero when either side is odd. This only warns; the odd sizes
                // still flow into the halving below, where integer division drops the remainder.
                if (this.videoCodec.dimensions.height % 2 + this.videoCodec.dimensions.width % 2 > 0)
                    Norratia.Logger.warn("Video dimensions should be even! Current dimensions: " + this.videoCodec.dimensions.width + "x" + this.videoCodec.dimensions.height);

                // Orientation comes from comparing the sides, not from the stored order. For a
                // square frame both sides are equal, and portrait and landscape give the same
                // results.
                int shortSide;
                if (this.videoCodec.dimensions.height < this.videoCodec.dimensions.width)
                    shortSide = this.videoCodec.dimensions.height;
                else
                    shortSide = this.videoCodec.dimensions.width;
                int longSide;
                if (this.videoCodec.dimensions.height > this.videoCodec.dimensions.width)
                    longSide = this.videoCodec.dimensions.height;
                else
                    longSide = this.videoCodec.dimensions.width;
                // In portrait a row spans the short side, so the unpadded stride equals the short
                // side.
                int portraitStride = shortSide;

                // Adding 15 and clearing the low four bits rounds up to a multiple of 16, because
                // + binds tighter than &. For example, 1080 becomes 1088, and 1088 stays 1088.
                if ((0x4 & this.imageBuffer.paddingRule) > 0)
                    portraitStride = shortSide + 15 & 0xFFFFFFF0;
                this.imageBuffer.strideYPortrait = portraitStride;
                this.imageBuffer.strideUVPortrait = portraitStride;
                // The U and V planes get half the luma stride, while the interleaved UV plane
                // keeps the full stride.
                this.imageBuffer.strideUPortrait = (portraitStride / 2);
                this.imageBuffer.strideVPortrait = (portraitStride / 2);

                // In portrait the rows run along the long side; with bit 1 they are rounded up to
                // a multiple of 16 in the same way as the stride.
                int portraitRows = longSide;
                if ((0x1 & this.imageBuffer.paddingRule) > 0)
                    portraitRows = longSide + 15 & 0xFFFFFFF0;
                int portraitLumaSize = portraitStride * portraitRows;
                // Adding 2047 and masking rounds up to a multiple of 2048. For example, 640x360
                // with rule 2 gives 360*640 = 230400, which rounds to 231424.
                if ((0x2 & this.imageBuffer.paddingRule) > 0)
                    portraitLumaSize = portraitLumaSize + 2047 & 0xFFFFF800;
                // This is how far the padded luma size runs past the tightly packed size of
                // shortSide*longSide. In the 640x360 case with rule 2 that is 231424 - 230400 =
                // 1024. For 1080x1920 with rule 7 it is 1088*1920 - 1080*1920 = 15360.
                this.imageBuffer.chromaOffsetPortrait = (portraitLumaSize - shortSide * longSide);

                // The padded quarter-size U plane minus the unpadded one, evaluated left to right.
                // For 1080x1920 with rule 7: 544*1920/2 = 522240, then 540*1920/2 = 518400,
                // leaving 3840.
                int portraitPlanarOffset = this.imageBuffer.strideUPortrait * portraitRows / 2 - shortSide / 2 * longSide / 2;
                this.imageBuffer.planarOffsetPortrait = portraitPlanarOffset;

                // Landscape swaps the roles of the sides: the stride comes from the long side and
                // the row count from the short side.
                int landscapeStride = longSide;
                if ((0x4 & this.imageBuffer.paddingRule) > 0)
                    landscapeStride = longSide + 15 & 0xFFFFFFF0;
                this.imageBuffer.strideYLandscape = landscapeStride;
                this.imageBuffer.strideUVLandscape = landscapeStride;
                this.imageBuffer.strideULandscape = (landscapeStride / 2);
                this.imageBuffer.strideVLandscape = (landscapeStride / 2);

                int landscapeRows = shortSide;
                if ((0x1 & this.imageBuffer.paddingRule) > 0)
                    landscapeRows = shortSide + 15 & 0xFFFFFFF0;
                int landscapeLumaSize = this.imageBuffer.strideYLandscape * landscapeRows;
                if ((0x2 & this.imageBuffer.paddingRule) > 0)
                    landscapeLumaSize = landscapeLumaSize + 2047 & 0xFFFFF800;
                // The same tightly packed pixel count as in portrait is subtracted, since the area
                // does not depend on orientation. For 1080x1920 with rule 7 this gives 1920*1088 -
                // 2073600 = 15360.
                this.imageBuffer.chromaOffsetLandscape = (landscapeLumaSize - shortSide * longSide);

                // For 1080x1920 with rule 7: 960*1088/2 = 522240, minus 960*1080/2 = 518400, which
                // gives 3840, the same as portrait.
                int landscapePlanarOffset = this.imageBuffer.strideULandscape * landscapeRows / 2 - longSide / 2 * shortSide / 2;
                this.imageBuffer.planarOffsetLandscape = landscapePlanarOffset;
            }
        }
        // From here on the values are copied field by field, so the VideoApi shares the Dimensions
        // object held by videoCodec instead of getting a new one.
        VideoApi videoApi = new VideoApi();
        String name = this.name;
        videoApi.dimensions = this.videoCodec.dimensions;
        videoApi.title = this.audioCodec.name;
        videoApi.description = this.videoCodec.name;
        videoApi.url = this.videoCodec.mimeFormat;
        videoApi.count = this.videoCodec.colorFormat;
        videoApi.enabled = this.imageBuffer.swapUV;
        videoApi.width = this.imageBuffer.chromaOffsetPortrait;
        videoApi.height = this.imageBuffer.chromaOffsetLandscape;
        videoApi.bitrate = this.imageBuffer.planarOffsetPortrait;
        videoApi.frameRate = this.imageBuffer.planarOffsetLandscape;
        videoApi.duration = this.imageBuffer.strideYPortrait;
        videoApi.startOffset = this.imageBuffer.strideUVPortrait;
        videoApi.endOffset = this.imageBuffer.strideUPortrait;
        videoApi.likes = this.imageBuffer.strideVPortrait;
        videoApi.views = this.imageBuffer.strideYLandscape;
        videoApi.shares = this.imageBuffer.strideUVLandscape;
        videoApi.comments = this.imageBuffer.strideULandscape;
        videoApi.page = this.imageBuffer.strideVLandscape;
        videoApi.isPublic = this.audioCodec.createByName;
        videoApi.isReady = this.videoCodec.createByName;
        videoApi.isDeleted = this.imageBuffer.useHW2D;
        int circularBufferSize = this.circularBufferSize;
        double targetFrameTime = this.targetFrameTime;
        videoApi.isLiked = this.testConfig;
        videoApi.isFollowing = this.disableDevice;
        // The array is sized to the list, and index i is filled from entry i, so an empty list
        // yields an empty array rather than null.
        videoApi.options = new EncodingOption[this.unsupportedRenderers.size()];
        for (int i = 0; i < this.unsupportedRenderers.size(); i++)
        {
            UnsupportedRenderer renderer = this.unsupportedRenderers.get(i);
            EncodingOption option = new EncodingOption(renderer.renderer, renderer.vendor, renderer.version);
            videoApi.options[i] = option;
        }
        return videoApi;
    }
}
