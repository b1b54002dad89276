package com.norratia.android.server.model.sdk;

/**
 * Answer to reserving a video: its server id, where the video and voice files go on storage, the
 * server time in seconds and the temporary storage credentials.
 */
public class ReservedVideoModel
{
    public String video_id;
    public Location video_location;
    public Location voice_location;
    /**
     * In seconds, unlike CommentModel.creation_time, which is in milliseconds.
     */
    public long added_at;
    public Credentials credentials;

    public static class Location
    {
        public String bucket;
        public String key;
    }

    /**
     * Temporary credentials: the session_token is used together with the key pair.
     */
    public static class Credentials
    {
        public String access_key_id;
        public String secret_access_key;
        public String session_token;
    }
}
