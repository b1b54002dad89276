package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of a video feed, with the number of the last page and the total count.
 */
public class VideoFeedModel
{
    /**
     * Stays 0 when the answer leaves it out, as total does.
     */
    public int last_page;
    public int total;
    public List<VideoModel> video_list;
}
