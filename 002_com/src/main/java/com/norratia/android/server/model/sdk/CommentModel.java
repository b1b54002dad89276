package com.norratia.android.server.model.sdk;

/**
 * One comment on a video: its id, the text, the user who wrote it and when (milliseconds).
 */
public class CommentModel
{
    public String id;
    public String comment;
    public UserModel user;
    /**
     * In milliseconds, unlike ReservedVideoModel.added_at, which is in seconds.
     */
    public long creation_time;
}
