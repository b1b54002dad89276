package com.norratia.android.server.model.sdk;

/**
 * A video of a feed. upload_time is in milliseconds and duration in seconds.
 */
public class VideoModel
{
    public String video_id;
    public String title;
    public String mp4_video_url;
    public UserModel user;
    /**
     * like_count is changed in place by LikeUnlikeButton once a like or unlike succeeds, so the
     * shown count follows the server.
     */
    public int view_count;
    public int like_count;
    public int comment_count;
    public long upload_time;
    public double duration;
    public boolean user_private;
    public boolean voice_overlay;
    public Thumbnails thumbnails;

    /**
     * Thumbnail image URLs of the video.
     */
    public static class Thumbnails
    {
        public String regular;
    }
}
