package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * Everything the upload service needs for one video, handed over as JSON in the intent.
 */
public class UploadIntentModel
{
    /**
     * The whole model travels as JSON in the intent, so every field must serialize and parse back.
     */
    public String local_id;
    public String server_id;
    public String video_directory;
    public String video_hash;
    public String description;
    public String default_title;
    public String user_title;
    public String thumbnail_path;
    public String voice_path;
    public boolean is_reshare;
    public boolean tampered;
    public boolean voice_enabled;
    public List<ShareModel> shares;
    public List<VideoMetadataModel> metadata;
    public List<String> keywords;
}
