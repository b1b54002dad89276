package com.norratia.android.server.model.data;

/**
 * Body of the codec-info post: the device id.
 */
public class BaseCodecRequestEntityModel
{
    public String device_id;

    /**
     * Subclasses pass the device id through here, so every codec post carries it.
     */
    public BaseCodecRequestEntityModel(String device_id)
    {
        this.device_id = device_id;
    }
}
