package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * Body of the reserve-video call; PostRequest fills the fields.
 */
public class ReserveVideoRequestEntityModel
{
    public String description;
    /**
     * Fields stay null until PostRequest fills them; there is no constructor.
     */
    public List<VideoMetadataModel> metadata;
    public List<String> keywords;
    public String default_title;
    public String user_title;
}
