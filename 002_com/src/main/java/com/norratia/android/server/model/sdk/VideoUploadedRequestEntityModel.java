package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * Body of the video-uploaded call: the server video id, the uploaded flag and the share targets.
 */
public class VideoUploadedRequestEntityModel
{
    public String video_id;
    public boolean uploaded;
    public List<ShareModel> share_clients;

    /**
     * The list is stored as given, not copied, so later changes to it still show in the body.
     */
    public VideoUploadedRequestEntityModel(String video_id, boolean uploaded, List<ShareModel> share_clients)
    {
        this.video_id = video_id;
        this.uploaded = uploaded;
        this.share_clients = share_clients;
    }
}
