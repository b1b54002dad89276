package com.norratia.android.server.model.data;

/**
 * Body of the video-codec-info post: the device id and the codec name.
 */
public class VideoCodecRequestEntityModel extends BaseCodecRequestEntityModel
{
    public String codec_name;

    public VideoCodecRequestEntityModel(String device_id, String codec_name)
    {
        // device_id is set by the base constructor and the codec name here.
        super(device_id);
        this.codec_name = codec_name;
    }
}
